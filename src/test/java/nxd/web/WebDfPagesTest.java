package nxd.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.ServerProcess;

/**
 * The D–F admin pages (reports, DHCP, DNS, excluded domains, free time) through Tomcat in a running
 * server, checked against its databases over its H2 TCP port.
 */
class WebDfPagesTest {

    private static ServerProcess server;
    private static String cookie;
    private static String dbPort;

    @BeforeAll
    static void login() throws Exception {
        server = ServerProcess.shared();
        cookie = server.loginAdmin();
        dbPort = props("config.properties").getProperty("db_tcp_port");
    }

    private static Properties props(String confFile) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(server.home.resolve("conf").resolve(confFile))) {
            p.load(r);
        }
        return p;
    }

    private static List<String> sql(String db, String sql, Object... args) throws Exception {
        return server.sql(db, sql, args);
    }

    private static String page(String path, String... params) throws Exception {
        return server.page(cookie, path, params);
    }

    @Test
    void reportsShowTheDailyTotals() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        sql("traffic", "delete from report_cache");
        sql("traffic", "merge into request_count_1d(ctime, req_sum, block_sum) key(ctime) values(?, 4321, 765)", yesterday);

        assertTrue(page("/a_report.jsp").contains("<td>4321</td><td>0</td><td>765</td>"));
        assertTrue(page("/a_report.jsp?type=weekly").contains("<td>4321</td><td>0</td><td>765</td>"));
    }

    @Test
    void dhcpListsAddAndDelete() throws Exception {
        page("/a_dhcp_mac.jsp", "list", "allowed", "action", "add", "mac", "00:11:22:33:44:a1", "description", "pc");
        String id = sql("config", "select id from dhcp_allowed_mac where mac = '00:11:22:33:44:A1'").get(0);
        page("/a_dhcp_mac.jsp", "list", "allowed", "action", "delete", "id", id);
        assertEquals("0", sql("config", "select count(*) from dhcp_allowed_mac where id = ?", id).get(0));

        page("/a_dhcp_mac.jsp", "list", "denied", "action", "add", "mac", "00:11:22:33:44:B2");
        assertEquals("1", sql("config", "select count(*) from dhcp_denied_mac where mac = '00:11:22:33:44:B2'").get(0));

        String ip = props("dhcp.properties").getProperty("start_ip");
        page("/a_dhcp_reserved.jsp", "action", "add", "ip", ip, "mac", "00:11:22:33:44:C3", "description", "printer");
        assertEquals(List.of(ip), sql("config", "select ip from dhcp_reserved_ip where mac = '00:11:22:33:44:C3'"));

        sql("config", "insert into dhcp_ip_pool(ip, mac, lease_timestamp) values('10.9.9.9', '00:11:22:33:44:D4', 0)");
        page("/a_dhcp_leased.jsp", "action", "release", "ip", "10.9.9.9", "mac", "00:11:22:33:44:D4");
        assertEquals("0", sql("config", "select count(*) from dhcp_ip_pool where ip = '10.9.9.9'").get(0));
    }

    @Test
    void dhcpAndDnsSettingsSave() throws Exception {
        Properties dhcp = props("dhcp.properties");
        page("/a_dhcp_setup.jsp", "action", "save", "listen_ip", "127.0.0.1", "start_ip", dhcp.getProperty("start_ip"),
                "end_ip", dhcp.getProperty("end_ip"), "subnet_mask", dhcp.getProperty("subnet_mask"),
                "gateway_ip", dhcp.getProperty("gateway_ip"), "dns_ip", "127.0.0.1, 127.0.0.2", "default_domain", "lan.test",
                "lease_seconds", "7200", "ntp_ip", "", "max_pool_size", dhcp.getProperty("max_pool_size"));
        dhcp = props("dhcp.properties");
        assertEquals("7200", dhcp.getProperty("lease_seconds"));
        assertEquals("127.0.0.1,127.0.0.2", dhcp.getProperty("dns_ip"));
        assertEquals(List.of("lan.test"), sql("config", "select default_domain from dhcp_setup"));

        // the form's fields are the dns_setup columns: post the row back with one value changed
        List<String> form = new ArrayList<>(List.of("action", "save"));
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + dbPort + "/./config", "sa", "");
                ResultSet rs = c.createStatement().executeQuery("select * from dns_setup")) {
            assertTrue(rs.next());
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                String name = rs.getMetaData().getColumnLabel(i).toLowerCase();
                form.add(name);
                form.add(name.equals("local_domain") ? "corp.test" : rs.getString(i) == null ? "" : rs.getString(i));
            }
        }
        List<String> before = sql("config", "select upstream_dns1 || upstream_timeout || use_negative_cache from dns_setup");
        page("/a_dns_setup.jsp", form.toArray(new String[0]));
        assertEquals(List.of("corp.test"), sql("config", "select local_domain from dns_setup"));
        assertEquals(before, sql("config", "select upstream_dns1 || upstream_timeout || use_negative_cache from dns_setup"));
    }

    @Test
    void excludedAndFreeTimeAddDelete() throws Exception {
        sql("jahaslist", "insert into domain_excluded(domain, reason) values('skip.test', 'no site')");
        String id = sql("jahaslist", "select id from domain_excluded where domain = 'skip.test'").get(0);
        assertTrue(page("/a_excluded.jsp?kw=skip").contains("skip.test"));
        page("/a_excluded.jsp", "action", "delete", "id", id);
        assertEquals("0", sql("jahaslist", "select count(*) from domain_excluded where domain = 'skip.test'").get(0));

        page("/a_free_time.jsp", "action", "add", "stime", "0900", "etime", "1200", "wday", "1", "wday", "3",
                "description", "lunch");
        assertEquals(List.of("0900,1200,1,3"), sql("config", "select stime || ',' || etime || ',' || wday from free_time"
                + " where description = 'lunch'"));
        id = sql("config", "select id from free_time where description = 'lunch'").get(0);
        page("/a_free_time.jsp", "action", "delete", "id", id);
        assertEquals("0", sql("config", "select count(*) from free_time where description = 'lunch'").get(0));
    }
}
