package nxd.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import dbutil.lib.Database;
import dbutil.lib.FileUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A master and a slave, each a ClusterNode JVM in its own home (settings, licence, databases and
 * H2 server are per process, so one JVM can't hold both): the master on 127.0.0.1, the slave on
 * 127.0.0.2, with the same free ports, as on two machines (h2.bindAddress binds each H2 server to
 * its node's address).
 */
class ClusterTest {

    private final List<Process> nodes = new ArrayList<>();

    @AfterEach
    void stopNodes() throws Exception {
        for (Process p : nodes) {
            // Each node JVM is killed and waited for up to 10 s, so its ports and files are freed
            // before the next test.
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void slaveTakesSerialTypeAndBlocklistFromItsMasterAndNoticesItGoingDown(@TempDir Path master,
            @TempDir Path slave) throws Exception {
        String ports;
        // Three free ports are found, then released when the try ends. Both nodes use the same
        // numbers, each bound to its own address.
        try (ServerSocket node = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                ServerSocket h2 = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            ports = "node_port=" + node.getLocalPort() + "\nudp_port=" + udp.getLocalPort() + "\ndb_tcp_port="
                    + h2.getLocalPort() + "\n";
        }
        Files.createDirectories(master.resolve("conf"));
        // The slave must later hold this same serial.
        Files.writeString(master.resolve("conf/license.txt"), "MASTER-SERIAL-1");
        start(master, "127.0.0.1", "blacklist_type=4\n" + ports, "cluster_mode=1\nslave_ip=127.0.0.2\n");

        // blocklist changes made on the master, queued for its slaves
        try (Database db = jahaslist(master)) {
            // Two adds, then removal of blocklist 3, which holds dropped.example. Replaying all
            // three leaves only kept.example.
            ClusterSync.queueDomainAdd(db, "kept.example", 7);
            ClusterSync.queueDomainAdd(db, "dropped.example", 7);
            db.update("insert into blocklist_cache(blocklist_id, domain, category_id, merge_flag) values(3, ?, 7, true)",
                    "dropped.example");
            ClusterSync.queueBlocklistRemoval(db, 3);
        }

        // The slave starts with type 5, so reading 4 later shows the value came from the master.
        start(slave, "127.0.0.2", "blacklist_type=5\n" + ports, "cluster_mode=2\nmaster_ip=127.0.0.1\n");

        // MasterCheck's hello (in its first minute) brings the master's blacklist type, kept in the
        // settings file, and the licence reload the master's serial
        await(slave, 75, () -> "4".equals(setting(slave, "blacklist_type")));
        assertEquals("MASTER-SERIAL-1", Files.readString(slave.resolve("conf/license.txt")).trim());

        // ClusterSync's first pass (20 s after start) replays the master's rows: add, add, remove
        await(slave, 60, () -> {
            try (Database db = jahaslist(slave)) {
                // Three rows, one per queued change on the master.
                return db.queryInt("select count(*) from cluster_sync") == 3;
            }
        });
        try (Database db = jahaslist(slave)) {
            // category 7 came with kept.example; dropped.example must be gone.
            assertEquals("kept.example:7", db.queryString("select listagg(domain || ':' || category) from domain_jahas"));
        }

        // The master is destroyed; the slave's MasterCheck must report it down within 30 s.
        nodes.get(0).destroy();
        await(slave, 30, () -> log(slave).contains("masterDown=true"));
    }

    /**
     * Writes the node's settings, starts a ClusterNode JVM with this classpath in home, and waits
     * up to 30 s for "ready".
     */
    private void start(Path home, String ip, String settings, String cluster) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/config.properties"), "listen_ip=" + ip + "\n" + settings);
        Files.writeString(home.resolve("conf/cluster.properties"), cluster);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // stdout and stderr both go to out.log, which await shows when it fails.
        nodes.add(new ProcessBuilder(java, "-Dh2.bindAddress=" + ip, "-cp", System.getProperty("java.class.path"),
                ClusterNode.class.getName()).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("out.log").toFile()).start());
        await(home, 30, () -> log(home).contains("ready\n"));
    }

    /** Waits up to seconds for the condition; the node's output is the failure message. */
    private static void await(Path home, int seconds, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once.
        // The log is read only for the failure message.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, () -> log(home));
            Thread.sleep(250);
        }
    }

    private static String log(Path home) {
        return FileUtil.readFile(home.resolve("out.log").toString());
    }

    private static String setting(Path home, String key) {
        return FileUtil.readConfigValue(home.resolve("conf/config.properties").toString(), key).trim();
    }

    /** A node's jahaslist through its H2 TCP server. */
    private static Database jahaslist(Path home) {
        Database db = new Database();
        // Uses the node's own listen_ip and db_tcp_port. "./jahaslist" is relative to that H2
        // server's base directory.
        db.connectH2("jdbc:h2:tcp://" + setting(home, "listen_ip") + ":" + setting(home, "db_tcp_port") + "/./jahaslist",
                "sa", "");
        return db;
    }
}
