/*
 * Drives the list-page DAOs in the AfDaoHome scratch home. Each test inserts through a DAO,
 * checking that bad input is refused, reads back with selectList and selectOne, searches with
 * addKw and pages with limit and page, deletes, and then compares the update_time notices with
 * what it expects, in the order written. Some rows are inserted with plain SQL to set up the
 * search, lease and AD cases.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import admin.AppPaths;
import app.dhcp.DhcpSetup;
import dbutil.lib.DateUtil;
import nxd.data.AdapData;
import nxd.data.ConditionalForwarderData;
import nxd.data.DhcpAllowedMacData;
import nxd.data.DhcpDeniedMacData;
import nxd.data.DhcpReservedIpData;
import nxd.data.FreeTimeData;

import org.junit.jupiter.api.Test;

/** The list pages: add (with its checks), list, search and page, delete, change notice. */
class ListPageDaoTest extends AfDaoHome {

    /**
     * A full six-octet MAC; the five-octet one tried below is refused.
     */
    private static final String MAC = "02:00:00:00:0A:01";

    @Test
    void forwardersAndFreeTimes() {
        ConditionalForwarderDao cf = new ConditionalForwarderDao();
        ConditionalForwarderData f = new ConditionalForwarderData();
        // A blank domain is refused before the IP is looked at.
        f.domain = " ";
        assertFalse(cf.insert(f));
        f.domain = "corp.example";
        f.ip = "127.0.0.8";
        assertTrue(cf.insert(f));
        f = cf.selectList().get(0);
        assertEquals("127.0.0.8", f.ip);
        assertTrue(cf.delete(f.id) && cf.selectCount() == 0);

        FreeTimeDao ft = new FreeTimeDao();
        FreeTimeData t = new FreeTimeData();
        // An empty entry and a week day of 8 are refused; days 1, 3 and 5 are stored joined as
        // "1,3,5".
        assertFalse(ft.insert(t));
        t.wdayArr = new String[] { "1", "8" };
        assertFalse(ft.insert(t));
        t.wdayArr = new String[] { "1", "3", "5" };
        assertTrue(ft.insert(t));
        t = ft.selectList().get(0);
        assertEquals("1,3,5", t.wday);
        assertTrue(ft.delete(t.id) && ft.selectCount() == 0);
        // Each table appears once, though it was both inserted into and deleted from.
        assertEquals(List.of("conditional_forwarder", "free_time"), notices());
    }

    @Test
    void allowedAndDeniedMacs() {
        DhcpAllowedMacDao allowed = new DhcpAllowedMacDao();
        DhcpAllowedMacData a = new DhcpAllowedMacData();
        a.mac = "02:00:00:00:0A";
        assertFalse(allowed.insert(a));
        a.mac = MAC;
        assertTrue(allowed.insert(a));
        // Adding the same MAC a second time is refused.
        assertFalse(allowed.insert(a));
        assertTrue(allowed.delete(allowed.selectList().get(0).id) && allowed.selectCount() == 0);

        DhcpDeniedMacDao denied = new DhcpDeniedMacDao();
        DhcpDeniedMacData d = new DhcpDeniedMacData();
        d.mac = MAC;
        assertTrue(denied.insert(d));
        assertEquals(MAC, denied.selectList().get(0).mac);
        assertTrue(denied.deleteAll() && denied.selectCount() == 0);
        assertEquals(List.of("dhcp_allowed_mac", "dhcp_denied_mac"), notices());
    }

    @Test
    void reservedAndLeasedIps() throws Exception {
        // DHCP range .51–.60 with 60 s leases: .61 lies outside and is refused, .55 is accepted,
        // and a second reservation for the same MAC at .56 is refused.
        Files.writeString(Paths.get(AppPaths.DHCP_CONFIG_FILE), "start_ip=127.0.0.51\nend_ip=127.0.0.60\nlease_seconds=60\n");
        DhcpSetup.getInstance().load();
        DhcpReservedIpDao reserved = new DhcpReservedIpDao();
        DhcpReservedIpData r = new DhcpReservedIpData();
        r.ip = "127.0.0.61";
        r.mac = MAC;
        assertFalse(reserved.insert(r));
        r.ip = "127.0.0.55";
        assertTrue(reserved.insert(r));
        r.ip = "127.0.0.56";
        assertFalse(reserved.insert(r));
        r = reserved.selectList().get(0);
        assertEquals(MAC, reserved.selectOne(r.id).mac);
        assertTrue(reserved.delete(r.id));
        // Deleting the same id again returns false because the row is gone.
        assertFalse(reserved.delete(r.id));
        assertEquals(List.of("dhcp_reserved_ip"), notices());

        // leases of .52 and .54 are current, .53's ran out longer ago than lease time + 300 s
        int now = DateUtil.nowSeconds();
        sql(DaoUtil.getDbConfig(), "insert into dhcp_ip_pool(ip, ip_numeric, mac, lease_timestamp) values"
                + "('127.0.0.54', 2130706486, 'm4', " + now + "), ('127.0.0.53', 2130706485, 'm3', " + (now - 400) + "),"
                + " ('127.0.0.52', 2130706484, 'm2', " + now + ")");
        DhcpLeasedIpDao leased = new DhcpLeasedIpDao();
        var list = leased.selectList();
        assertEquals(2, list.size());
        // .52 comes first in the list although it was inserted last.
        assertEquals("127.0.0.52", list.get(0).ip);
        assertTrue(leased.delete(list.get(0).id));
        assertNull(leased.selectOne(list.get(0).id));
        assertFalse(leased.delete("127.0.0.54", "m2")); // another MAC's lease: no release, no command
        assertTrue(leased.delete("127.0.0.54", "m4"));
        assertEquals(1, leased.selectCount());
        // Releasing a lease leaves a /DEL_LEASED_IP command with its address in update_time rather
        // than a table name.
        assertEquals(List.of("/DEL_LEASED_IP 127.0.0.52", "/DEL_LEASED_IP 127.0.0.54"), notices());
    }

    @Test
    void dynamicDomainsAndClusterNodes() {
        // Four dynamic domains, three containing dyn; two cluster nodes, .32 inserted before .31.
        sql(DaoUtil.getDbConfig(), "insert into dynamic_domain(domain, ip) values('a.dyn.example', '127.0.0.21'),"
                + " ('b.dyn.example', '127.0.0.22'), ('c.dyn.example', '127.0.0.23'), ('other.example', '127.0.0.24')",
                "insert into cluster_monitor(node_ip) values('127.0.0.32'), ('127.0.0.31')");
        DynamicDomainDao dao = new DynamicDomainDao();
        dao.addKw("dyn");
        assertEquals(3, dao.selectCount());
        dao.limit = 2;
        dao.page = 2;
        // With limit 2, page 2 holds the third match, c.dyn.example.
        assertEquals("c.dyn.example", dao.selectList().get(0).domain);
        dao = new DynamicDomainDao();
        // The search term also matches the IP column.
        dao.addKw("127.0.0.24");
        assertEquals("other.example", dao.selectList().get(0).domain);

        ClusterDao nodes = new ClusterDao();
        // selectNodeList lists .31 first, so deleting its first entry leaves .32.
        assertTrue(nodes.delete(nodes.selectNodeList().get(0).id));
        assertEquals("127.0.0.32", nodes.selectList().get(0).nodeIp);
    }

    @Test
    void adServers() {
        // A pre-existing type-2 row; selectCount below sees only one row, so this one is not among
        // those counted.
        sql(DaoUtil.getDbConfig(), "insert into ldap(host, admin, basedn, ldap_type) values('127.0.0.41', 'cn=x', 'dc=x', 2)");
        AdapDao dao = new AdapDao();
        AdapData a = new AdapData();
        a.host = "ad.example";
        a.admin = "administrator";
        a.basedn = "dc=corp,dc=example";
        // A host name is refused and an IP address accepted.
        assertFalse(dao.insert(a));
        a.host = "127.0.0.42";
        assertTrue(dao.insert(a));
        assertEquals(1, dao.selectCount());
        var saved = dao.selectOne(dao.selectList().get(0).id);
        // A saved entry with no group filter gets (objectClass=group).
        assertEquals("(objectClass=group)", saved.grpFilter);
        saved.port = 636;
        assertTrue(dao.update(saved));
        assertEquals(636, dao.selectOne(saved.id).port);
        // Insert and update leave a whitelist notice followed by an ldap one.
        assertEquals(List.of("whitelist", "ldap"), notices());
    }
}
