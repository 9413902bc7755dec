/*
 * Runs the alert path end to end: rows in the traffic database's request table are picked up by an
 * AlertManager thread, made into an access-violation mail from the copied templates, passed to the
 * EmailQueue thread and sent over SMTP to a one-session peer on a loopback socket. The recipients
 * and message the peer received are then parsed and checked. AlertConfig is a shared singleton
 * whose fields are set directly, so the finally blocks put back what each test changed. A second
 * test checks that reloading the alert category setting replaces its earlier value.
 */
package nxd.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import testutil.TestHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AlertManager's access-violation mail, queued on EmailQueue and sent through JavaMail to a
 * one-session SMTP peer on loopback.
 */
class AlertMailTest {

    @Test
    void accessViolationMailReachesTheSmtpPeer(@TempDir Path home) throws Exception {
        TestHome.enter(home);
        AlertConfig cfg = AlertConfig.getInstance();
        // Port 0 picks a free port, and a backlog of 1 is enough because only one SMTP connection
        // is expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Templates come from the resources folder under the basedir system property, or ../..
            // when it is unset, and are copied into the scratch home.
            Path templates = Paths.get(System.getProperty("basedir", "../.."), "resources");
            Files.createDirectories(home.resolve("resources"));
            for (String name : new String[] { "access-violation.ftl", "access-violation-tr.ftl" }) {
                Files.copy(templates.resolve(name), home.resolve("resources").resolve(name));
            }
            String sql = "insert into request(ctime, block_flag, reason_id, domain, clt_ip, user, policy, category, cnt,"
                    + " type) values(?, 1, ?, ?, '10.0.0.7', 'alice', 'Default', 'Ads', 2, 1)";
            try (Database db = DbPool.getInstance().getTrafficDb()) {
                // the last minute's window holds one of the two minutes, whenever the pass runs
                for (int offset : new int[] { -60, 0 }) {
                    // Each minute gets a reason-1 row for blocked.example and a reason-4 row for
                    // unclassified.example; the assertions expect only the first kind in the mail,
                    // with recvAlertUnclassified off.
                    db.update(sql, DateUtil.nowOffset("yyyyMMddHHmm", offset), 1, "blocked.example");
                    db.update(sql, DateUtil.nowOffset("yyyyMMddHHmm", offset), 4, "unclassified.example");
                }
            }

            // These fields are written straight into the singleton without load(), which is why
            // the finally block must restore them for later tests.
            cfg.smtpHost = "127.0.0.1";
            cfg.smtpPort = server.getLocalPort();
            cfg.adminEmail = "admin@test.example";
            cfg.adminCc = "cc@test.example";
            cfg.period = 1;
            cfg.recvAlertAdminBlock = true;
            cfg.recvAlertUnclassified = false;

            // The peer is started on its own thread before the mail threads so it is already
            // waiting in accept; get waits at most 30 s and throws TimeoutException if no mail
            // arrives.
            FutureTask<String[]> peer = new FutureTask<>(() -> receiveOne(server));
            new Thread(peer).start();
            // A Thread can be started only once, so the shared EmailQueue is started only while it
            // is still NEW, for instance when no earlier test in this JVM started it.
            if (EmailQueue.getInstance().getState() == Thread.State.NEW) {
                EmailQueue.getInstance().start();
            }
            AlertManager manager = new AlertManager();
            // A daemon thread does not keep the JVM alive, so leaving the manager running after
            // the test cannot block exit.
            manager.setDaemon(true);
            manager.start();
            String[] mail = peer.get(30, TimeUnit.SECONDS);

            // mail[0] holds the RCPT addresses joined by spaces in the order they were sent, so
            // the admin address must come before the CC.
            assertEquals("<admin@test.example> <cc@test.example>", mail[0]);
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(mail[1].getBytes(StandardCharsets.UTF_8)));
            assertEquals("Access Violation.", msg.getSubject());
            // The peer rebuilt each line with CRLF, so line ends are turned into \n before
            // matching.
            String body = ((String) msg.getContent()).replace("\r\n", "\n");
            assertTrue(body.startsWith("<html>\n<body>\n<p>Access violations:</p>"), body);
            assertTrue(body.contains("<td>2</td><td>A</td><td>blocked.example</td><td>10.0.0.7</td><td>alice</td>"
                    + "<td>Default</td><td>Ads</td><td>Blocked by admin</td></tr>"), body);
            // Splitting yields one more piece than there are matches, so length − 1 == 1 means
            // blocked.example appears once although two such rows were inserted, one per minute.
            assertEquals(1, body.split("blocked.example").length - 1, body);
            assertFalse(body.contains("unclassified.example"), body);
        } finally {
            cfg.smtpHost = "";
            cfg.adminEmail = "";
            cfg.period = 0;
            TestHome.leave();
        }
    }

    @Test
    void alertCategoryListReplacesAllOnReload(@TempDir Path home) {
        TestHome.enter(home);
        AlertConfig cfg = AlertConfig.getInstance();
        try (Database db = DbPool.getInstance().getConfigDb()) {
            db.update("update alert set alert_category = 'ALL'");
            // load() is called after each update, so the flag and the category set reflect the
            // value just stored.
            cfg.load();
            assertTrue(cfg.alertCategoryAll);
            db.update("update alert set alert_category = '3,5'");
            cfg.load();
            assertFalse(cfg.alertCategoryAll);
            // The second load must turn the ALL flag off and hold just 3 and 5, so an earlier ALL
            // does not linger.
            assertEquals("{3, 5}", cfg.alertCategories.toString());
        } finally {
            cfg.period = 0;
            TestHome.leave();
        }
    }

    /** One SMTP session: every command is accepted; gives the RCPT addresses and the message. */
    private static String[] receiveOne(ServerSocket server) throws Exception {
        // Handles one connection and returns at QUIT or end of stream; commands other than RCPT
        // and DATA are read and answered but otherwise ignored.
        try (Socket s = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintStream out = new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // With a 30 s read timeout, a client that stalls makes readLine throw instead of
            // blocking the test forever.
            s.setSoTimeout(30000);
            StringBuilder rcpt = new StringBuilder();
            StringBuilder data = new StringBuilder();
            out.print("220 peer\r\n");
            // Every command gets a 250 reply; after DATA that same reply acknowledges the
            // terminating dot line.
            for (String line = in.readLine(); line != null && !line.equalsIgnoreCase("QUIT"); line = in.readLine()) {
                if (line.toUpperCase().startsWith("RCPT TO:")) {
                    rcpt.append(' ').append(line.substring(8).trim());
                } else if (line.equalsIgnoreCase("DATA")) {
                    out.print("354 go on\r\n");
                    for (String d = in.readLine(); !d.equals("."); d = in.readLine()) {
                        // A leading dot is removed (SMTP dot-stuffing), so a line sent as "..x" is
                        // kept as ".x"; CRLF is added back to each line.
                        data.append(d.startsWith(".") ? d.substring(1) : d).append("\r\n");
                    }
                }
                out.print("250 ok\r\n");
            }
            out.print("221 bye\r\n");
            // trim drops the space placed before the first address.
            return new String[] { rcpt.toString().trim(), data.toString() };
        }
    }
}
