/*
 * Tests the settings DAOs on a fresh AfDaoHome: default values, refusals of bad input, saved
 * values, and the change notices that notices() returns. notices() reports the notices raised
 * since its last call, so each check sees only the saves made after the previous one. Other cases
 * covered are a database refusal, uptime text, reading the local database, the backup zip, DNS
 * server checks, cluster mode, and the DHCP pool trim both locally and through the master over H2
 * TCP.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import admin.AppConfig;
import admin.AppPaths;
import app.dhcp.DhcpSetup;
import dbutil.lib.DateUtil;
import nxd.data.ClusterData;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

/** The settings pages: defaults of a fresh home, checks that refuse bad input, save, change notice. */
class SettingsDaoTest extends AfDaoHome {

    @Test
    void smallSettingsRows() {
        AccessControlDao acl = new AccessControlDao();
        var a = acl.selectOne();
        assertEquals("", a.dnsAllowed);
        // The comma-separated list is saved separated by spaces.
        a.dnsAllowed = "10.0.0.1, 10.0.0.2";
        assertTrue(acl.update(a));
        assertEquals("10.0.0.1 10.0.0.2", acl.selectOne().dnsAllowed);

        CommonBypassDao bypass = new CommonBypassDao();
        var b = bypass.selectOne();
        assertFalse(b.bypassFilter);
        b.bypassFilter = true;
        assertTrue(bypass.update(b));
        assertTrue(bypass.selectOne().bypassFilter);

        CxlogonDao cx = new CxlogonDao();
        var c = cx.selectOne();
        assertFalse(c.cxlogonAddNew);
        c.cxlogonAddNew = true;
        assertTrue(cx.update(c));
        assertTrue(cx.selectOne().cxlogonAddNew);

        ClassifierSetupDao cs = new ClassifierSetupDao();
        var s = cs.selectOne();
        assertEquals(30, s.classifiedRetentionDays);
        s.keepHtmlText = true;
        assertTrue(cs.update(s));
        assertTrue(cs.selectOne().keepHtmlText);

        // One notice per successful save above, in save order.
        assertEquals(List.of("access_control", "common_bypass", "cxlogon", "classifier_setup"), notices());

        // a save the database refuses is reported, with no change notice
        sql(DaoUtil.getDbConfig(), "alter table classifier_setup add constraint days_max check (classified_retention_days < 1000)");
        s.classifiedRetentionDays = 1000;
        assertFalse(cs.update(s));
        assertEquals(List.of(), notices());
        sql(DaoUtil.getDbConfig(), "alter table classifier_setup drop constraint days_max");
    }

    @Test
    void systemSettings() {
        ConfigDao dao = new ConfigDao();
        var c = dao.selectOne();
        assertEquals("login.home.arpa", c.loginDomain);
        // 300 is not a valid octet, so the update is refused.
        c.blockRediIp = "10.0.0.300";
        assertFalse(dao.update(c));
        c.blockRediIp = "127.0.0.1";
        // Turning remote logging on with the rest of the row as loaded is refused.
        c.remoteLogging = true;
        assertFalse(dao.update(c));
        c.remoteLogging = false;
        c.guiDateFormat = "d.m.y";
        sql(DaoUtil.getDbConfig(), "insert into ip_session(ip) values('10.0.0.5')",
                "update config set start_time = " + (DateUtil.nowSeconds() - 90061));
        assertTrue(dao.update(c));
        assertEquals(List.of("config"), notices());
        assertEquals("d.m.y", dao.selectOne().guiDateFormat);
        // login is off: the IP sessions go
        assertEquals(0, queryInt(DaoUtil.getDbConfig(), "select count(*) from ip_session"));
        assertEquals("1 day 01:01", dao.getUptimeInfo());

        // Changes only the local database's copy, which selectOneLocal reads instead of the config
        // database.
        sql(DaoUtil.getDbLocal(), "update config set login_domain = 'in.home.arpa'");
        assertEquals("in.home.arpa", dao.selectOneLocal().loginDomain);
        // backup returns a file name relative to the backup folder; the file must exist and not be
        // empty.
        String zip = dao.backup();
        assertTrue(new File(AppPaths.backupDir, zip).length() > 0, zip);
    }

    @Test
    void dnsSettings() {
        DnsSetupDao dao = new DnsSetupDao();
        var d = dao.selectOne();
        assertEquals("127.0.0.2", d.upstreamDns1);
        // A host name is refused; the server must be given as an IP with an optional port.
        d.upstreamDns1 = "dns.example";
        assertFalse(dao.update(d));
        d.upstreamDns1 = "127.0.0.3:5353";
        // Port 0 is refused even when the first server is valid.
        d.upstreamDns2 = "127.0.0.4:0";
        assertFalse(dao.update(d));
        // An empty second server is allowed.
        d.upstreamDns2 = "";
        d.usePersistentCache = true;
        d.useLocalDns = true;
        assertTrue(dao.update(d));
        assertEquals(List.of("dns_setup"), notices());
        d = dao.selectOne();
        assertEquals("127.0.0.3:5353", d.upstreamDns1);
        assertTrue(d.usePersistentCache && d.useLocalDns && !d.useNegativeCache);
    }

    @Test
    void clusterModeFile() {
        ClusterDao dao = new ClusterDao();
        assertEquals(0, dao.selectOne().clusterMode);
        ClusterData c = new ClusterData();
        // Mode 2 with a master address makes this node a slave.
        c.clusterMode = 2;
        c.masterIp = "127.0.0.7";
        assertTrue(dao.update(c));
        assertTrue(dao.isSlave() && !dao.isMaster());
        assertEquals("127.0.0.7", dao.selectOne().masterIp);
        // Put back to mode 0 so that other tests do not run as a slave.
        c.clusterMode = 0;
        dao.update(c);
    }

    @Test
    void dhcpSettingsAndPoolTrim() throws Exception {
        DhcpSetupDao dao = new DhcpSetupDao();
        var d = dao.selectOne();
        d.listenIp = "127.0.0.1";
        d.startIp = "127.0.0.60";
        d.endIp = "127.0.0.70";
        d.subnetMask = "255.255.255.0";
        // A gateway that is not an IP makes the save fail.
        d.gatewayIp = "gateway";
        d.dnsIp = "127.0.0.1,127.0.0.2";
        assertFalse(dao.update(d));
        d.gatewayIp = "127.0.0.1";
        sql(DaoUtil.getDbConfig(), "insert into dhcp_ip_pool(ip, ip_numeric) values('127.0.0.80', 2130706512)");
        assertTrue(dao.update(d));
        assertEquals(0, queryInt(DaoUtil.getDbConfig(), "select count(*) from dhcp_ip_pool"));

        // Reloading parses the comma-separated DNS value into the two-element array checked below.
        DhcpSetup.getInstance().load();
        assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2" }, DhcpSetup.getInstance().dnsIps);
        d = dao.selectOne();
        // Unchanged settings need neither a re-init nor a restart; changing the range end together
        // with runDhcp needs both.
        assertFalse(dao.needToReinit(d) || dao.needToRestart(d));
        d.endIp = "127.0.0.71";
        d.runDhcp = !d.runDhcp;
        assertTrue(dao.needToReinit(d) && dao.needToRestart(d));

        // a secondary's lease table is the master's (here this home's, over H2 TCP): rows outside
        // the secondary's range stay
        sql(DaoUtil.getDbConfig(), "insert into dhcp_ip_pool(ip, ip_numeric) values('127.0.0.80', 2130706512)");
        AppConfig config = AppConfig.getInstance();
        // The master is this host: an H2 TCP server on a free port serving the same database
        // folder, so the update goes to the same table.
        config.masterIp = "127.0.0.1";
        config.dbTcpPort = freePort();
        Server master = Server.createTcpServer("-baseDir", AppPaths.dbFolder, "-tcpPort", config.dbTcpPort + "").start();
        config.isSlave = true;
        try {
            assertTrue(dao.update(d));
            // The out-of-range row is still there: as a slave the save does not trim the pool.
            assertEquals(1, queryInt(DaoUtil.getDbConfig(), "select count(*) from dhcp_ip_pool"));
        } finally {
            config.isSlave = false;
            master.stop();
        }
    }
}
