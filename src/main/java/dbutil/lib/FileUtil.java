/*
 * Static file helpers that turn I/O failures into fallback values rather than exceptions. Text
 * calls resolve to readText with a charset or writeFile with a charset, defaulting to UTF-8, and
 * the config calls all go through loadProperties. Failed reads, deletes and listings log at debug
 * level, while failed writes and copies log at error level.
 */
package dbutil.lib;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static file helpers. No method throws a checked exception and none returns null: a failure gives
 * "", an empty array, empty Properties or Map, or false.
 */
public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    private static final String UTF8 = "UTF-8";

    private FileUtil() {
    }

    // Whole file as text; "" when it can't be read.

    public static String readFile(String path) {
        return readText(path, UTF8);
    }

    public static String readText(String path) {
        return readFile(path);
    }

    public static String readString(String path) {
        return readFile(path);
    }

    public static String readText(String path, String charset) {
        try {
            // Any exception is caught here, so an unknown charset name gives "" just like a
            // missing file does.
            return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
        } catch (Exception e) {
            log.debug("FileUtil.readText, {}: {}", path, e.toString());
            return "";
        }
    }

    // Lines without their line ends; an empty array when the file can't be read.

    public static String[] readLines(String path) {
        return readLines(path, UTF8);
    }

    public static String[] readLines(String path, String charset) {
        // String.lines splits on \n, \r and \r\n, so "" yields zero lines and an unreadable file
        // gives an empty array rather than one empty element.
        return readText(path, charset).lines().toArray(String[]::new);
    }

    public static String[] loadLines(String path, String charset) {
        return readLines(path, charset);
    }

    public static String[] readFileLines(String path, String charset) {
        return readLines(path, charset);
    }

    // Create or overwrite a file with the text.

    public static boolean writeFile(String path, String text) {
        return writeFile(path, text, UTF8);
    }

    public static boolean writeFile(String path, String text, String charset) {
        try {
            // Files.write with no options creates the file or truncates it first. It does not
            // create missing parent folders, and that case returns false. A null text throws
            // inside the try and also returns false.
            Files.write(Paths.get(path), text.getBytes(Charset.forName(charset)));
            return true;
        } catch (Exception e) {
            log.error("FileUtil.writeFile, {}: {}", path, e.toString());
            return false;
        }
    }

    public static boolean write(String path, String text) {
        return writeFile(path, text);
    }

    // Files and folders.

    public static boolean exists(String path) {
        return Files.exists(Paths.get(path));
    }

    public static boolean delete(String path) {
        try {
            // This returns false both when nothing was there and when deletion fails, for example
            // a non-empty folder, so callers can't tell the two apart.
            return Files.deleteIfExists(Paths.get(path));
        } catch (Exception e) {
            log.debug("FileUtil.delete, {}: {}", path, e.toString());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean copyFile(String src, String dst) {
        try {
            // REPLACE_EXISTING overwrites dst; without it an existing target would throw and
            // return false.
            Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            log.error("FileUtil.copyFile, {} -> {}: {}", src, dst, e.toString());
            return false;
        }
    }

    /**
     * The paths (dir + "/" + ...) of all regular files under dir, subfolders included; an empty
     * array when dir can't be read.
     */
    public static String[] listFiles(String dir) {
        // The walk stream holds open directory handles, so the try-with-resources closes it. Paths
        // keep the prefix exactly as dir was written, and if dir is itself a regular file the
        // result is just that file.
        try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
            return paths.filter(Files::isRegularFile).map(Path::toString).toArray(String[]::new);
        } catch (Exception e) {
            log.debug("FileUtil.listFiles, {}: {}", dir, e.toString());
            return new String[0];
        }
    }

    // Key=value config files (java.util.Properties format, UTF-8).

    public static Properties loadProperties(String path) {
        Properties props = new Properties();
        // The reader fixes the charset at UTF-8, whereas Properties.load on a raw stream would
        // read ISO-8859-1.
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (Exception e) {
            // On failure the Properties is still returned, holding any keys loaded before the
            // error, so a missing file simply gives an empty set.
            log.debug("FileUtil.loadProperties, {}: {}", path, e.toString());
        }
        return props;
    }

    public static Map<String, String> readConfig(String path) {
        Map<String, String> map = new HashMap<>();
        Properties props = loadProperties(path);
        // Copying into a HashMap drops any key order the file had.
        for (String key : props.stringPropertyNames()) {
            map.put(key, props.getProperty(key));
        }
        return map;
    }

    public static Map<String, String> readConfigMap(String path) {
        return readConfig(path);
    }

    public static String readConfigValue(String path, String key) {
        // A missing file and a missing key both give "".
        return loadProperties(path).getProperty(key, "");
    }

    /**
     * Sets one key in a config file and writes the file again with all its other keys.
     */
    public static boolean writeConfig(String path, String key, String value) {
        Properties props = loadProperties(path);
        try {
            // Properties rejects a null value, which lands in the catch and returns false.
            props.setProperty(key, value);
            try (Writer writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
                // store writes a date comment line and the keys in no set order, and comments from
                // the old file are not kept.
                props.store(writer, null);
            }
            return true;
        } catch (Exception e) {
            log.error("FileUtil.writeConfig, {}, {}: {}", path, key, e.toString());
            return false;
        }
    }

    public static boolean writeConfigValue(String path, String key, String value) {
        return writeConfig(path, key, value);
    }

    public static boolean updateProperty(String path, String key, String value) {
        return writeConfig(path, key, value);
    }

    public static boolean setProperty(String path, String key, String value) {
        return writeConfig(path, key, value);
    }
}
