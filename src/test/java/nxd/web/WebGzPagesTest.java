package nxd.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.ServerProcess;

/** The G–Z admin pages through Tomcat in a running server, checked against its databases. */
class WebGzPagesTest {

    private static ServerProcess server;
    private static String cookie;

    @BeforeAll
    static void login() throws Exception {
        server = ServerProcess.shared();
        cookie = server.loginAdmin();
    }

    private static String page(String path, String... params) throws Exception {
        return server.page(cookie, path, params);
    }

    private static void upload(String path, String content, String... params) throws Exception {
        assertEquals(200, server.upload(path, cookie, "file", "in.csv", content.getBytes(UTF_8), params).status());
    }

    @Test
    void usersGroupsPoliciesAddEditDelete() throws Exception {
        page("/a_group.jsp", "action", "add", "name", "gzgrp", "description", "g");
        String gid = server.one("config", "select id from grp where name = 'gzgrp'");
        page("/a_policy.jsp", "action", "add", "name", "gzpol", "copy_id", "1");
        String pid = server.one("config", "select id from policy where name = 'gzpol'");
        page("/a_policy.jsp", "action", "update", "id", pid, "enableFilter", "1", "quota", "30",
                "block_category", "3", "block_category", "7");
        assertEquals("TRUE,30,3,7", server.one("config", "select enable_filter || ',' || quota || ',' || block_category"
                + " from policy where id = ?", pid));

        page("/a_user.jsp", "action", "add", "name", "gzuser", "passwd", "pw", "grp_id", gid, "policy_id", pid);
        String uid = server.one("config", "select id from user where name = 'gzuser' and policy_id = ?", pid);
        assertEquals(List.of(gid), server.sql("config", "select grp_id from user_grp where user_id = ?", uid));
        upload("/a_user.jsp", "name,password,description,group\r\nimp1,pw1,one,gzgrp\r\nimp2,pw2,two,\r\n",
                "action", "import");
        assertEquals(List.of("imp1", "imp2"), server.sql("config", "select name from user where mass_flag order by 1"));
        assertEquals("imp1", server.one("config", "select u.name from user u join user_grp g on u.id = g.user_id"
                + " where g.grp_id = ? and u.mass_flag", gid));
        String csv = page("/a_user.jsp?action=export");
        assertTrue(csv.contains("\r\ngzuser,,gzpol,") && csv.contains("\r\nimp1,one,"), csv);

        server.sql("config", "insert into login_request(uname, clt_ip, osname) values('gzreq', '10.0.0.5', 'win')");
        String rid = server.one("config", "select id from login_request where uname = 'gzreq'");
        page("/a_login_request.jsp", "action", "approve", "id", rid, "uname", "gzreq", "policy_id", pid, "grp_id", gid);
        assertEquals(pid, server.one("config", "select policy_id from user where name = 'gzreq'"));
        assertEquals("0", server.one("config", "select count(*) from login_request where id = ?", rid));

        page("/a_sub_admin.jsp", "action", "add", "name", "gzsub", "passwd", "subpw1", "description", "s");
        server.login("gzsub", "subpw1");
        String sid = server.one("config", "select id from sub_admin where name = 'gzsub'");
        page("/a_sub_admin.jsp", "action", "delete", "id", sid);
        assertEquals("0", server.one("config", "select count(*) from sub_admin where id = ?", sid));

        page("/a_user.jsp", "action", "delete", "id", uid);
        page("/a_user.jsp", "action", "deleteMass");
        page("/a_group.jsp", "action", "delete", "id", gid);
        page("/a_policy.jsp", "action", "delete", "id", pid);
        assertEquals(List.of("gzreq"), server.sql("config", "select name from user where name like 'gz%'"
                + " or mass_flag"));
        assertEquals("0", server.one("config", "select count(*) from grp where id = ?", gid));
        // the policy's users fall back to policy 1
        assertEquals("1", server.one("config", "select policy_id from user where name = 'gzreq'"));
    }

    @Test
    void subAdminUsesOnlyThePagesOfItsAreas() throws Exception {
        page("/a_sub_admin.jsp", "action", "add", "name", "gzarea", "passwd", "subpw1");
        page("/a_sub_admin.jsp", "action", "update", "id", server.one("config", "select id from sub_admin"
                + " where name = 'gzarea'"), "permUser", "1");
        String sub = server.login("gzarea", "subpw1");
        assertEquals(200, server.get("/a_user.jsp", sub).status());
        assertEquals(403, server.get("/a_policy.jsp", sub).status());
        assertEquals(403, server.post("/a_sub_admin.jsp", sub, "action", "add", "name", "gzarea2").status());
        String menu = server.page(sub, "/admin.jsp");
        assertTrue(menu.contains("a_user.jsp") && !menu.contains("a_policy.jsp") && !menu.contains("a_sub_admin"), menu);
    }

    @Test
    void pageChangesAreInTheActivityLog() throws Exception {
        String last = server.one("config", "select coalesce(max(id), 0) from admin_activity");
        page("/a_group.jsp?kw=gzact");
        page("/a_group.jsp", "action", "add", "name", "gzactgrp");
        assertEquals(List.of("admin,127.0.0.1,a_group.jsp,add"), server.sql("config", "select uname || ',' || clt_ip"
                + " || ',' || upage || ',' || action from admin_activity where id > ?", last));
    }

    @Test
    void whitelistsAddExportImportDelete() throws Exception {
        page("/a_whitelist.jsp", "action", "add", "domain", "*.gz.example", "description", "d", "bypass_filter", "1",
                "policy_id", "1");
        String wid = server.one("config", "select id from whitelist where domain = '*.gz.example' and bypass_filter = 'TRUE'");
        assertEquals(List.of("1"), server.sql("config", "select policy_id from wh_policy where wh_id = ?", wid));
        String csv = page("/a_whitelist.jsp?action=export");
        page("/a_whitelist.jsp", "action", "delete", "id", wid);
        assertEquals("0", server.one("config", "select count(*) from whitelist where domain = '*.gz.example'"));
        upload("/a_whitelist.jsp", csv, "action", "import");
        wid = server.one("config", "select id from whitelist where domain = '*.gz.example' and bypass_filter = 'TRUE'");
        assertEquals(List.of("1"), server.sql("config", "select policy_id from wh_policy where wh_id = ?", wid));

        page("/a_whitelist.jsp", "list", "keyword", "action", "add", "keyword", "gzkw", "admin_block", "1");
        String kid = server.one("config", "select id from whitelist_kw where keyword = 'gzkw' and admin_block = 'TRUE'");
        page("/a_whitelist.jsp", "list", "keyword", "action", "delete", "id", kid);
        assertEquals("0", server.one("config", "select count(*) from whitelist_kw where keyword = 'gzkw'"));

        page("/a_whitelist_temp.jsp", "action", "add", "domain", "gztemp.example", "type", "100", "ttl", "2");
        String tid = server.one("config", "select id from whitelist_temp where domain = 'gztemp.example' and ttl = 2"
                + " and type = 100");
        page("/a_whitelist_temp.jsp", "action", "delete", "id", tid);
        assertEquals("0", server.one("config", "select count(*) from whitelist_temp where id = ?", tid));
    }

    @Test
    void logsAndDashboardShowTheTrafficDb() throws Exception {
        String now = LocalDateTime.now().minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        server.sql("traffic", "insert into request(ctime, block_flag, domain, clt_ip, user)"
                + " values(?, 1, 'gzlog.example', '10.1.1.1', 'gzu')", now);
        server.sql("traffic", "insert into signal(ctime, user, clt_ip, domain) values(?, 'gzsig', '10.1.1.2',"
                + " 'ping.signal.example')", now);
        server.sql("traffic", "insert into netflow(ctime, clt_ip, user, src_ip, dst_ip, src_port, dst_port, size,"
                + " protocol) values(?, '10.1.1.3', 'gznf', 167837953, 167837954, 5000, 443, 999, 6)", now);
        server.sql("traffic", "delete from report_cache");
        server.sql("traffic", "insert into log_domain(domain) values('gztop.example')");
        server.sql("traffic", "insert into log(ctime, domain_id, cnt) values(?, ?, 999999)", now,
                server.one("traffic", "select id from log_domain where domain = 'gztop.example'"));

        assertTrue(page("/a_request_log.jsp?block_flag=1&domain=gzlog").contains("<td>gzlog.example</td><td>gzu</td>"));
        assertTrue(page("/a_request_log.jsp?action=export&domain=gzlog").contains(",gzlog.example,gzu,10.1.1.1,"));
        assertTrue(page("/a_signal_log.jsp").contains("<td>PING</td><td>gzsig</td>"));
        assertTrue(page("/a_netflow_log.jsp?user=gznf").contains("<td>10.1.1.1:5000</td><td>10.1.1.2:443</td>"));
        assertTrue(page("/a_dashboard.jsp").contains("<td>gztop.example</td><td>999999</td>"));
    }

    @Test
    void zoneFilesAndTransfers() throws Exception {
        page("/a_zone_file.jsp", "action", "add", "domain", "gz.example", "description", "z");
        String zid = server.one("config", "select id from zone_file where domain = 'gz.example'");
        String zone = server.one("config", "select zone from zone_file where id = ?", zid);
        assertTrue(zone.contains("$ORIGIN gz.example."), zone);
        page("/a_zone_file.jsp", "action", "update", "id", zid, "zone", "not a zone");
        assertEquals(zone, server.one("config", "select zone from zone_file where id = ?", zid));
        page("/a_zone_file.jsp", "action", "update", "id", zid, "zone", zone + "\nwww IN A 127.0.0.9",
                "bypass_log", "1");
        assertEquals("TRUE", server.one("config", "select bypass_log from zone_file where zone like '%127.0.0.9%'"));
        page("/a_zone_file.jsp", "action", "delete", "id", zid);
        assertEquals("0", server.one("config", "select count(*) from zone_file where id = ?", zid));

        page("/a_zone_transfer.jsp", "action", "add", "domain", "gz.example", "ip", "not-an-ip");
        page("/a_zone_transfer.jsp", "action", "add", "domain", "gz.example", "ip", "127.0.0.1");
        String tid = server.one("config", "select id from zone_transfer where domain = 'gz.example' and ip = '127.0.0.1'");
        assertEquals("1", server.one("config", "select count(*) from zone_transfer where domain = 'gz.example'"));
        page("/a_zone_transfer.jsp", "action", "delete", "id", tid);
        assertEquals("0", server.one("config", "select count(*) from zone_transfer where domain = 'gz.example'"));
    }

    @Test
    void licencePageShowsUnlicensedAndRefusesABadKey() throws Exception {
        assertTrue(page("/a_license.jsp").contains("<td>State</td><td>Unlicensed</td>"));
        assertTrue(page("/a_license.jsp", "action", "update", "lic_key", "AB-12").contains("Not a valid licence key."));
        assertFalse(Files.exists(server.home.resolve("conf/license.txt")));
    }

    @Test
    void settingsSave() throws Exception {
        page("/a_radius.jsp", "action", "save", "use_radius", "1", "radius_acct_port", "18130",
                "radius_shared_secret", "gzsecret", "radius_local_domain", "corp.gz");
        assertEquals("TRUE,18130,gzsecret,corp.gz", server.one("config", "select use_radius || ',' || radius_acct_port || ','"
                + " || radius_shared_secret || ',' || radius_local_domain from radius"));
        page("/a_policy_options.jsp", "action", "proxy", "block_https", "1", "cache_ttl", "77");
        assertEquals("TRUE,77", server.one("config", "select block_https || ',' || cache_ttl from policy_proxy"));
        page("/a_policy_options.jsp", "action", "globlist", "block_ads", "1");
        assertEquals("TRUE,FALSE", server.one("config", "select block_ads || ',' || block_porn from policy_globlist"));
        page("/a_mobile_config.jsp", "action", "save", "template", "<plist>#{uname}</plist>");
        assertEquals("<plist>#{uname}</plist>", new String(Base64.getDecoder().decode(
                server.one("config", "select template from mobile_config")), UTF_8));

        page("/a_ldap.jsp", "action", "add", "host", "127.0.0.1", "port", "389", "admin", "cn=admin", "passwd", "x",
                "basedn", "dc=gz", "domain", "gz.example", "period", "0");
        String lid = server.one("config", "select id from ldap where basedn = 'dc=gz' and ldap_type = 2");
        page("/a_ldap.jsp", "action", "delete", "id", lid);
        assertEquals("0", server.one("config", "select count(*) from ldap where id = ?", lid));
    }

    @Test
    void builtinCategoryListAddSearchDelete() throws Exception {
        page("/a_jahaslist.jsp", "action", "add", "domain", "gzcat.example gzcat2.example", "category_id", "3");
        assertEquals(List.of("gzcat.example", "gzcat2.example"),
                server.sql("jahaslist", "select domain from domain_jahas where category = '3' and domain like 'gzcat%'"
                        + " order by domain"));
        String listed = page("/a_jahaslist.jsp?kw=gzcat2");
        assertTrue(listed.contains("<td>gzcat2.example</td>") && !listed.contains("<td>gzcat.example</td>"), listed);
        page("/a_jahaslist.jsp", "action", "delete", "id", server.one("jahaslist", "select id from domain_jahas"
                + " where domain = 'gzcat.example'"));
        assertEquals(List.of("gzcat2.example"), server.sql("jahaslist", "select domain from domain_jahas"
                + " where domain like 'gzcat%'"));
    }
}
