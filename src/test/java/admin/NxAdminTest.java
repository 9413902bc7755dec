/*
 * Runs the admin listener in this JVM against a scratch home: user.dir is pointed at the temporary
 * directory, paths are recomputed, and the config, traffic and local databases are created before
 * the listener starts. Tests drive NxAdmin either through its instance methods or through main(),
 * capturing standard output. Where the protocol reply itself matters, a test writes one line
 * straight to the admin port. Tests that change the shared AppConfig port put it back in finally,
 * because the same singleton serves every test.
 */
package admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nxd.dns.DnsCacheManager;
import nxd.net.LocalListener;
import nxd.zone.SystemState;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * NxAdmin's commands against a LocalListener started as Main starts it, in a scratch home with
 * the config, traffic and local DBs, on a free admin port.
 */
class NxAdminTest {

    @TempDir
    static Path home;

    private static String oldDir;
    private static NxAdmin admin;

    @BeforeAll
    static void startListener() throws Exception {
        // The old user.dir is saved so restoreHome can put it back. AppPaths.init runs after each
        // change so that paths follow the current value.
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        AppPaths.init();
        Files.createDirectories(Paths.get(AppPaths.LICENSE_FILE).getParent());
        Logger log = LoggerFactory.getLogger(NxAdminTest.class);
        // The && short-circuits, so a failure creating one database skips the rest and fails the
        // assertion.
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createLocalDb(log));

        AppConfig config = AppConfig.getInstance();
        config.listenIp = "127.0.0.1";
        // Binding port 0 and closing the socket yields a free port for the listener to bind.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            config.port = free.getLocalPort();
        }
        new LocalListener().start();
        admin = new NxAdmin();
        // Waits up to 50 × 100 ms = 5 seconds for the listener to answer. Setup does not fail if
        // it never does; pingVersionAndChkports asserts ping first.
        for (int i = 0; i < 50 && !admin.ping(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.dir", oldDir);
        AppPaths.init();
    }

    @Test
    void pingVersionAndChkports() throws Exception {
        assertTrue(admin.ping());
        AppConfig config = AppConfig.getInstance();
        // A port that was freed a moment ago has no listener, so ping must return false. The real
        // port is restored in finally.
        int port = config.port;
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            config.port = unused.getLocalPort();
        }
        try {
            assertFalse(new NxAdmin().ping());
        } finally {
            config.port = port;
        }

        // Main refuses a config DB older than this version
        String version = console(() -> NxAdmin.main(new String[] { "version" })).trim();
        try (Database db = DbPool.get("config")) {
            // The printed version with its dots removed must equal the integer version stored in
            // the config database.
            assertEquals(db.queryInt("select version from config"), Integer.parseInt(version.replace(".", "")));
        }

        // Binding the cluster port makes chkports see it as in use. (?s) lets ".*" run across the
        // lines of the report.
        try (DatagramSocket cluster = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            config.udpPort = cluster.getLocalPort();
            String ports = console(() -> NxAdmin.main(new String[] { "chkports" }));
            assertTrue(ports.matches("(?s).*Admin +" + port + " +in use.*Cluster +" + config.udpPort + " +in use.*"),
                    ports);
        }
    }

    @Test
    void updateJahasIsAnErrorWhenTheVendorServiceIsDown() throws Exception {
        // Closing the socket leaves the port with no listener, so fetching the info URL fails and
        // update_jahas prints ERR.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Urls.jahaslistInfoUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/jahaslist-info.txt";
        }
        assertEquals("ERR", console(() -> NxAdmin.main(new String[] { "update_jahas" })).trim());
    }

    @Test
    void resetPwAndResetAclRestoreTheDefaultsAndTellConfigLoader() {
        try (Database db = DbPool.get("config")) {
            // Both values are changed away from the defaults, and update_time is emptied so the
            // count below sees only rows written by the two reset commands.
            db.update("update admin set admin_pw = 'changed'");
            db.update("update allowed_ip set login_allowed = '192.0.2.0/24'");
            db.update("delete from update_time");

            assertTrue(admin.resetPassword());
            // The reset stores the SHA-1 hex digest of "admin".
            assertEquals(DigestUtils.sha1Hex("admin"), db.queryString("select admin_pw from admin"));
            assertTrue(admin.resetAcl());
            assertEquals("", db.queryString("select login_allowed from allowed_ip"));

            // One row for each table the two resets changed.
            assertEquals(2, db.queryInt("select count(*) from update_time where tname in ('admin', 'allowed_ip')"));
        }
    }

    @Test
    void licinfoAndLicUserDumpWriteTheirFilesAndLicloadRefusesAnInvalidKey() throws Exception {
        LicenseManager lm = LicenseManager.getInstance();
        // Registers a user and an IP so both appear in the report and dump files.
        lm.registerUser("alice");
        lm.registerIp("192.0.2.7");

        String licinfo = AppPaths.dir + "/licinfo.txt";
        // The file is deleted first, so reading it back shows that licInfo wrote it.
        Files.deleteIfExists(Paths.get(licinfo));
        String shown = console(admin::licInfo).trim();
        assertEquals(lm.getReport(), FileUtil.readFile(licinfo));
        assertEquals(lm.getReport(), shown);
        assertTrue(shown.contains("alice") && shown.contains("192.0.2.7"), shown);

        assertTrue(admin.licUserDump());
        assertTrue(FileUtil.readFile(AppPaths.dir + "/lic-uname-dump.txt").contains("alice"));
        assertTrue(FileUtil.readFile(AppPaths.dir + "/lic-ip-dump.txt").contains("192.0.2.7"));

        // The serial and line are kept so the test can check that a refused key changes neither.
        String serial = lm.getSerial();
        String line = lm.getLicenseLine();
        FileUtil.writeFile(AppPaths.LICENSE_FILE, "not-a-licence-key");
        assertEquals("ERR", console(admin::licLoad).trim());
        assertEquals(serial, lm.getSerial());
        assertEquals(line, lm.getLicenseLine());
        try (Database db = DbPool.get("config")) {
            // A refused key must not leave a /LICLOAD row in update_time.
            assertEquals(0, db.queryInt("select count(*) from update_time where tname like '/LICLOAD%'"));
        }
    }

    @Test
    void cacheconReportsAndDropsACacheEntry() throws Exception {
        // The size is set before reload so the reloaded cache uses it. clear then empties whatever
        // it already held.
        SystemState.getInstance().respCacheSize = 100;
        DnsCacheManager cache = DnsCacheManager.getInstance();
        cache.reload();
        cache.clear();
        Name name = Name.fromString("cached.example.");
        Message query = Message.newQuery(Record.newRecord(name, Type.A, DClass.IN));
        // The answer is built from the query with QR set and one A record for 192.0.2.1.
        Message answer = query.clone();
        answer.getHeader().setFlag(Flags.QR);
        answer.addRecord(new ARecord(name, DClass.IN, 300, InetAddress.getByName("192.0.2.1")), Section.ANSWER);
        cache.put(query, answer);
        // The first of the three fields counts the entry just put in memory.
        assertEquals("1|0|0", ask("/A cache_size"));

        String[] show = { "cachecon", "-s", "cached.example" };
        String shown = console(() -> admin.cacheCon(show));
        assertTrue(shown.contains("negative = false") && shown.contains("192.0.2.1"), shown);
        // \R matches any line break, so the detailed -s output must span at least four lines.
        assertTrue(shown.split("\\R").length >= 4, shown);

        // The trailing 1 is the A type, which removes the entry.
        assertTrue(console(() -> admin.cacheCon(new String[] { "cachecon", "-m", "cached.example", "1" }))
                .contains("has been removed"));
        assertTrue(console(() -> admin.cacheCon(show)).contains("In-memory cache : none"));
        // Without a type, and with the entry already gone, -m reports that nothing is in memory.
        assertTrue(console(() -> admin.cacheCon(new String[] { "cachecon", "-m", "cached.example" }))
                .contains("No in-memory cache"));
        assertEquals("0|0|0", ask("/A cache_size"));
    }

    /** One line to the admin port and the reply, as SystemCommand asks. */
    private static String ask(String line) throws Exception {
        // println with autoflush sends the line at once. Only the first reply line is read, and
        // all three resources close when the block ends.
        try (Socket s = new Socket("127.0.0.1", AppConfig.getInstance().port);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            out.println(line);
            return in.readLine();
        }
    }

    /** What the command prints on standard output. */
    private static String console(Runnable command) {
        // System.out is replaced by a buffer and restored in finally even if the command throws.
        // The buffer is decoded with the default charset.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            command.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
