package nxd.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import admin.DbPool;
import admin.Urls;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import nxd.zone.SystemState;
import testutil.TestHome;
import vendor.VendorServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The usage report and the recategorisation upload, sent to the vendor stand-in on a free port.
 * Both threads only act at set hours or after minutes of sleep, so the step each takes then is
 * called directly (sendClientReport, cleanRecat).
 */
class VendorUploadTest {

    @Test
    void reportAndRecatRequestsReachTheVendorStandIn(@TempDir Path home) throws Exception {
        TestHome.enter(home);
        HttpServer vendor = VendorServer.start(home.resolve("vendor"), 0);
        // These are the original values; the finally block puts them back.
        String[] urls = { Urls.reportUrl, Urls.reportMirrorUrl, Urls.recatUrl };
        SystemState dns = SystemState.getInstance();
        String[] upstream = dns.upstreamDns;
        try {
            String base = "http://127.0.0.1:" + vendor.getAddress().getPort();
            Urls.reportUrl = base + "/report";
            Urls.reportMirrorUrl = base + "/report-mirror";
            Urls.recatUrl = base + "/recat";
            // The socket is closed when this try ends, so only its port number is kept, and
            // nothing answers there.
            try (DatagramSocket closed = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                // an upstream that doesn't answer: the recat domain is taken as existing
                dns.upstreamDns = new String[] { "127.0.0.1:" + closed.getLocalPort(), "", "" };
            }
            try (Database db = DbPool.getInstance().getConfigDb()) {
                db.update("insert into user(name, ldap_id) values('fromldap', 1)");
                // ctime is the current time in yyyyMMddHHmm form; the domain, category name, type
                // and score come back in the /recat query checked below.
                db.update("insert into recat(ctime, domain, category_id, category_name, blacklist_type, score)"
                        + " values(?, 'shop.example', 7, 'Shopping', 5, 1)", DateUtil.now("yyyyMMddHHmm"));
            }

            call(new ReportManager(), "sendClientReport");
            RecatManager recat = new RecatManager();
            // jahasCount is private, so it is set through reflection after setAccessible.
            Field count = RecatManager.class.getDeclaredField("jahasCount");
            count.setAccessible(true);
            count.setInt(recat, 4000000); // the size from which it uploads
            call(recat, "cleanRecat");

            List<String> uploads = Files.readAllLines(home.resolve("vendor/uploads.log"));
            // The list itself is the failure message, so a wrong count shows what arrived.
            assertEquals(3, uploads.size(), uploads.toString());
            // Each log line is the path, a space, then the query; the /report prefix is stripped
            // before URL-decoding.
            String query = uploads.get(0).replaceFirst("^/report ", "");
            String report = URLDecoder.decode(query, StandardCharsets.UTF_8);
            assertTrue(report.startsWith("uid=") && report.contains("&version=4.7.3.2&")
                    && report.contains(",ad=1,az=0&"), report);
            // The mirror must get the same undecoded query as the first report.
            assertEquals("/report-mirror " + query, uploads.get(1));
            assertEquals("/recat dm=shop.example&ct=Shopping&bt=5&sc=1", uploads.get(2));
            try (Database db = DbPool.getInstance().getConfigDb()) {
                // After the upload, cleanRecat leaves no rows in recat.
                assertEquals(0, db.queryInt("select count(*) from recat"));
            }
        } finally {
            Urls.reportUrl = urls[0];
            Urls.reportMirrorUrl = urls[1];
            Urls.recatUrl = urls[2];
            dns.upstreamDns = upstream;
            vendor.stop(0);
            TestHome.leave();
        }
    }

    /**
     * getDeclaredMethod looks only at methods declared by the target's own class and takes no
     * arguments; an exception thrown inside arrives wrapped in InvocationTargetException.
     */
    private static void call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }
}
