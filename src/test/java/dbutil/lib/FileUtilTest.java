/*
 * Checks FileUtil against files in a JUnit temporary directory. writeConfig sets one key, either
 * adding it or replacing its value, and leaves every other key intact. Every read of a missing
 * file returns an empty result rather than null.
 */
package dbutil.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    Path dir;

    @Test
    void writeConfigSetsOneKeyAndKeepsTheOthers() {
        String file = dir.resolve("cluster.conf").toString();
        FileUtil.writeFile(file, "# cluster\ncluster_mode=2\nmaster_ip=10.0.0.1\n");

        assertTrue(FileUtil.writeConfig(file, "slave_ip", "10.0.0.2"));
        assertTrue(FileUtil.writeConfig(file, "cluster_mode", "1"));

        Map<String, String> map = FileUtil.readConfig(file);
        // The "# cluster" line does not come back as a key. What remains is the rewritten
        // cluster_mode, the untouched master_ip and the new slave_ip.
        assertEquals(Map.of("cluster_mode", "1", "master_ip", "10.0.0.1", "slave_ip", "10.0.0.2"), map);
        assertEquals("1", FileUtil.readConfigValue(file, "cluster_mode"));
    }

    @Test
    void readsOfMissingFilesAreEmptyNotNull() {
        String missing = dir.resolve("missing.txt").toString();
        assertEquals("", FileUtil.readFile(missing));
        assertEquals(0, FileUtil.readLines(missing).length);
        assertTrue(FileUtil.loadProperties(missing).isEmpty());
        assertTrue(FileUtil.readConfig(missing).isEmpty());
        assertEquals("", FileUtil.readConfigValue(missing, "cluster_mode"));
        assertEquals(0, FileUtil.listFiles(missing).length);
    }
}
