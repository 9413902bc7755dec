/*
 * Runs against one ServerProcess shared with other test classes and logged in once as admin. Pages
 * are called with that cookie, and their effects are read back with SQL from the config and
 * jahaslist databases. Database edits reach the running server only after tableChanged and the
 * server's own polling. Checks that depend on reloaded state therefore retry through await for up
 * to 20 s. Tests that change shared settings (admin password, allowed IPs, users, enable_login)
 * undo them in finally blocks. refusedWithoutAnAdminSession logs out and back in, so the static
 * cookie stays usable for the tests that follow.
 */
package nxd.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import testutil.ServerProcess;

/**
 * The admin login (admin.jsp, WEB-INF/auth.jspf), the user pages of index.jsp and the A–C admin
 * pages, through Tomcat in a running server, checked against its databases over H2 TCP.
 */
class WebAcPagesTest {

    private static ServerProcess server;
    /**
     * Replaced after the logout test logs in again, so later page calls use a live session.
     */
    private static String cookie;

    @BeforeAll
    static void login() throws Exception {
        server = ServerProcess.shared();
        cookie = server.loginAdmin();
    }

    private static String page(String path, String... params) throws Exception {
        return server.page(cookie, path, params);
    }

    /** Whether check holds within 20 s (ConfigLoader polls every 2 s). */
    private static boolean await(Callable<Boolean> check) throws Exception {
        // Checks every 300 ms until 20 s have passed, about 66 tries; an exception thrown by check
        // ends the wait and propagates.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (check.call()) {
                return true;
            }
        }
        return false;
    }

    private static boolean canLogin(String name, String password) throws Exception {
        // Each attempt starts from a fresh session cookie from admin.jsp, apart from the shared
        // admin session; a 302 redirect counts as success.
        String c = server.get("/admin.jsp", null).cookie();
        return server.post("/admin.jsp", c, "uname", name, "passwd", password).status() == 302;
    }

    @Test
    void refusedWithoutAnAdminSession() throws Exception {
        // With no cookie the page redirects to admin.jsp and inserts nothing.
        ServerProcess.Reply r = server.post("/a_conditional_forwarder.jsp", null, "action", "add", "domain", "no.example");
        assertEquals(302, r.status());
        assertTrue(r.location().endsWith("/admin.jsp"), r.location());
        assertEquals("0", server.one("config", "select count(*) from conditional_forwarder where domain = 'no.example'"));
        // After logout the old cookie is refused, so a new login is stored for the other tests.
        server.get("/admin.jsp?action=logout", cookie);
        assertEquals(302, server.get("/a_config.jsp", cookie).status());
        cookie = server.loginAdmin();
    }

    @Test
    void adminLoginHonoursAdminTableSubAdminsAndTheGuiAccessList() throws Exception {
        try {
            // The admin password is stored as a SHA-1 hex digest; the finally block resets it to
            // the column default.
            server.sql("config", "update admin set admin_pw = ?", DigestUtils.sha1Hex("secret2"));
            assertTrue(canLogin("admin", "secret2"));
            assertFalse(canLogin("admin", "admin"));

            server.sql("config", "insert into sub_admin(name, passwd) values('sub1', ?)", DigestUtils.sha1Hex("subpw1"));
            assertTrue(canLogin("sub1", "subpw1"));
            assertFalse(canLogin("sub1", "wrong"));
            // The failed sub-admin login is expected in that user's activity page.
            assertTrue(page("/a_admin_activity.jsp?uname=sub1").contains("login failed"));

            server.sql("config", "update allowed_ip set login_allowed = '192.0.2.0/24'");
            server.tableChanged("allowed_ip");
            assertTrue(await(() -> !canLogin("sub1", "subpw1")));
        } finally {
            server.sql("config", "update admin set admin_pw = default");
            server.sql("config", "delete from sub_admin where name = 'sub1'");
            server.sql("config", "update allowed_ip set login_allowed = ''");
            server.tableChanged("allowed_ip");
        }
        // Waits until the default admin login works again before the next test needs it.
        assertTrue(await(() -> canLogin("admin", "admin")));
    }

    @Test
    void userLogsInThroughTheLoginFormChangesThePasswordAndLogsOut() throws Exception {
        server.sql("config", "insert into user(name, passwd, token, mass_flag) values('alice', ?, 'AB12cd34', true)",
                DigestUtils.sha1Hex("pw1"));
        server.tableChanged("user");
        try {
            // "Login failed" is expected whether or not the server has picked up the new user yet,
            // so only the next check has to wait.
            assertTrue(server.post("/", null, "uname", "alice", "passw", "wrong").body().contains("Login failed"));
            // a mass-created user who never changed the password gets the password page
            assertTrue(await(() -> server.post("/", null, "uname", "alice", "passw", "pw1").body()
                    .contains("Change your password")));
            // The new password form: the old credentials plus the new password twice.
            server.post("/", null, "uname", "alice", "passw", "pw1", "newpw", "pw2", "newpw2", "pw2");
            String stored = server.one("config", "select passwd || ',' || pwchg_cnt from user where name = 'alice'");
            // The new password is stored in pbkdf2$ form, and pwchg_cnt becomes 1.
            assertTrue(stored.startsWith("pbkdf2$") && stored.endsWith(",1"), stored);
            // The welcome appears with no cookie at all, so the login is tied to the client rather
            // than to a browser session.
            assertTrue(server.get("/", null).body().contains("Welcome, alice"));

            server.get("/?action=logout", null);
            // Logout is applied by the server later, so the welcome's absence is awaited.
            assertTrue(await(() -> !server.get("/", null).body().contains("Welcome")));
        } finally {
            server.sql("config", "delete from user where name = 'alice'");
            server.tableChanged("user");
        }
    }

    @Test
    void blockedClientSeesTheBlockPageWithTheReason() throws Exception {
        // an expired user on a static IP is blocked with reason 11, which LastError keeps
        InetAddress client = InetAddress.getByName("127.0.0.3");
        // An exp_date in the past, on a user with a single static address.
        server.sql("config", "insert into user(name, passwd, token, exp_date) values('bob', '', 'BOB12345', '200001010000')");
        server.sql("config", "insert into user_ip(user_id, start_ip, end_ip)"
                + " select id, '127.0.0.3', '127.0.0.3' from user where name = 'bob'");
        server.sql("config", "update config set enable_login = 'TRUE'");
        server.tableChanged("user");
        server.tableChanged("config");
        try {
            SimpleResolver resolver = new SimpleResolver("127.0.0.1");
            resolver.setPort(server.dnsPort);
            resolver.setLocalAddress(client);
            resolver.setTimeout(Duration.ofSeconds(5));
            Message query = Message.newQuery(Record.newRecord(Name.fromString("blocked.example."), Type.A, DClass.IN));
            // Each try sends the DNS query and then the page request, repeating until the server
            // has reloaded bob and blocks him.
            assertTrue(await(() -> {
                resolver.send(query);
                return server.send("GET", "/any/path", null, null, null, "blocked.example", client).body()
                        .contains("Expired user");
            }));
        } finally {
            server.sql("config", "update config set enable_login = 'FALSE'");
            server.sql("config", "delete from user_ip where start_ip = '127.0.0.3'");
            server.sql("config", "delete from user where name = 'bob'");
            server.tableChanged("config");
            server.tableChanged("user");
        }
    }

    @Test
    void settingsPagesSave() throws Exception {
        // loopback stays in DNS allowed: the shared server answers the other tests' queries
        page("/a_access_control.jsp", "dns_allowed", "127.0.0.0/8 10.1.1.1", "dns_blocked", "", "bypass_all", "");
        // Space-separated input is stored comma-separated.
        assertEquals("127.0.0.0/8,10.1.1.1", server.one("config", "select dns_allowed from access_control"));
        page("/a_common_bypass.jsp", "bypass_filter", "1", "domain", "bypass.example");
        // bypass_auth is not sent, so it is saved as FALSE.
        assertEquals("FALSE,TRUE,bypass.example",
                server.one("config", "select bypass_auth || ',' || bypass_filter || ',' || domain from common_bypass"));
        page("/a_classifier_setup.jsp", "http_read_timeout", "17", "keep_html_text", "1");
        assertEquals("17,TRUE", server.one("config", "select http_read_timeout || ',' || keep_html_text from classifier_setup"));
        page("/a_cxlogon.jsp", "cxlogon_grp_id", "0", "cxlogon_add_new", "1");
        assertEquals("TRUE", server.one("config", "select cxlogon_add_new from cxlogon"));

        // block_redi_ip is sent back with its current value, so only the other fields change.
        page("/a_config.jsp", "action", "save", "block_redi_ip", server.one("config", "select block_redi_ip from config"),
                "login_domain", "login.home.arpa", "logout_domain", "logout.home.arpa", "admin_domain", "admin.home.arpa",
                "web_login_limit", "3", "log_retention_days", "30");
        assertEquals("3", server.one("config", "select web_login_limit from config"));
        // A backup writes config- followed by 14 digits and .zip into app/export.
        page("/a_config.jsp", "action", "backup");
        try (var files = Files.list(server.home.resolve("app/export"))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("config-\\d{14}\\.zip")));
        }
        // Cluster settings are written to conf/cluster.properties, not to the database.
        page("/a_cluster.jsp", "action", "save", "cluster_mode", "0", "master_ip", "", "slave_ip", "127.0.0.9");
        assertTrue(Files.readString(server.home.resolve("conf/cluster.properties")).contains("slave_ip=127.0.0.9"));
    }

    @Test
    void listPagesAddAndDelete() throws Exception {
        page("/a_conditional_forwarder.jsp", "action", "add", "domain", "corp.example", "ip", "127.0.0.7");
        String id = server.one("config", "select id from conditional_forwarder where domain = 'corp.example' and ip = '127.0.0.7'");
        page("/a_conditional_forwarder.jsp", "action", "delete", "id", id);
        assertEquals("0", server.one("config", "select count(*) from conditional_forwarder where domain = 'corp.example'"));

        page("/a_adap.jsp", "action", "add", "host", "127.0.0.8", "admin", "cn=admin", "passwd", "x", "basedn", "dc=corp",
                "domain", "corp.example", "period", "0", "dns_ip", "");
        id = server.one("config", "select id from ldap where ldap_type = 1 and basedn = 'dc=corp'");
        assertTrue(page("/a_adap.jsp", "action", "test", "id", id).contains("Test failed"));
        page("/a_adap.jsp", "action", "delete", "id", id);
        assertEquals("0", server.one("config", "select count(*) from ldap where basedn = 'dc=corp'"));

        // domain_classified lives in the jahaslist database, not config.
        server.sql("jahaslist", "insert into domain_classified(domain, title) values('shop.example', 'Shop')");
        id = server.one("jahaslist", "select id from domain_classified where domain = 'shop.example'");
        assertTrue(page("/a_classified.jsp?kw=shop").contains("shop.example"));
        page("/a_classified.jsp", "action", "delete", "id", id);
        assertEquals("0", server.one("jahaslist", "select count(*) from domain_classified where domain = 'shop.example'"));

        // The keyword is stored as the regex text it was given.
        page("/a_classifier_ruleset.jsp", "action", "add", "target", "T", "keyword", "casino[0-9]+", "points", "7",
                "category_id", "1");
        assertEquals("7", server.one("config", "select points from classifier_ruleset where keyword = 'casino[0-9]+'"));
    }

    @Test
    void categoryDomainsAndRulesExportAndImport() throws Exception {
        page("/a_category_system.jsp", "action", "addDomain", "cat_id", "1", "domain", "ads.example");
        assertTrue(page("/a_category_system.jsp?action=export&which=system").contains("ads.example,Advertising"));
        // Of the two lines, the one with an unknown category name is skipped, so one domain is
        // imported; Anonymizer maps to category 3.
        ServerProcess.Reply r = server.upload("/a_category_system.jsp", cookie, "file", "domains.txt",
                "more.example,Anonymizer\nunknown.example,No such category".getBytes(StandardCharsets.UTF_8),
                "action", "import");
        assertTrue(r.body().contains("1 domains imported"), r.body());
        assertEquals("3", server.one("config", "select category_id from category_domain where domain = 'more.example'"));
        // deleteAll leaves no rows with category_id below 100.
        page("/a_category_system.jsp", "action", "deleteAll");
        assertEquals("0", server.one("config", "select count(*) from category_domain where category_id < 100"));

        // Only one of the two lines is imported. The stored keyword has \x2c turned into a comma,
        // and export writes it back escaped.
        r = server.upload("/a_classifier_ruleset.jsp", cookie, "file", "rules.txt",
                "X,poker\\x2cchips,4,2\nT,bad(|x),1,2".getBytes(StandardCharsets.UTF_8), "action", "import");
        assertTrue(r.body().contains("1 rules imported"), r.body());
        assertEquals("poker,chips", server.one("config", "select listagg(keyword) from classifier_ruleset"));
        assertTrue(page("/a_classifier_ruleset.jsp?action=export").contains("X,poker\\x2cchips,4,2"));
    }
}
