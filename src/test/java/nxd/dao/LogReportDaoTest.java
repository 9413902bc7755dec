/*
 * Tests the log and report DAOs against a seeded database. A class-wide seed puts users, per-hour
 * log rows and daily and hourly request counts into the traffic database, and the daily and weekly
 * report tests read those rows. The admin-activity and DHCP tests insert their own rows and then
 * set a time window, filters and limit/page fields on a DAO before calling selectCount or
 * selectList. The last test checks the order of the policy name map and the removal of orphan link
 * rows in the config database.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nxd.data.AdminActivityData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit and DHCP logs (time window, fields, paging), the daily and weekly reports, DaoUtil's lists. */
class LogReportDaoTest extends AfDaoHome {

    /**
     * Runs once for the whole class, so every test sees these rows. Alice's two log rows hold 3
     * requests on domain 1 and 2 requests on domain 2, which gives the per-user figures of 5
     * requests over 2 domains. The daily totals are 10, 100 and 1000, and the weekly test sums two
     * of them.
     */
    @BeforeAll
    static void traffic() {
        // alice has id 1; on 2024-01-05 she asked 3 times at 09:00 and 2 times at 10:00
        sql(DaoUtil.getDbTraffic(),
                "insert into log_user(user) values('alice'), ('10.0.0.5'), ('Bob')",
                "insert into log(ctime, user_id, domain_id, cnt, hh, dd) values('202401050905', 1, 1, 3, '09', '05'),"
                        + " ('202401051000', 1, 2, 2, '10', '05'), ('202401051000', 2, 2, 9, '10', '05')",
                "insert into request_count_1d(ctime, req_sum, block_sum) values('20240101', 10, 1),"
                        + " ('20240105', 100, 7), ('20240108', 1000, 70)",
                "insert into request_count_1h(ctime, req_sum, block_sum) values('2024010509', 40, 3)");
    }

    @Test
    void adminActivity() {
        AdminActivityDao dao = new AdminActivityDao();
        AdminActivityData a = new AdminActivityData();
        a.uname = "admin";
        a.cltIp = "127.0.0.1";
        a.upage = "policy";
        // With no action set the insert is refused; the three inserts below succeed once an action
        // is given.
        assertFalse(dao.insert(a));
        for (String action : new String[] { "add", "delete", "add" }) {
            a.action = action;
            assertTrue(dao.insert(a));
        }
        // Written straight to the table with an old time, so it falls outside the default 30-day
        // window. The "add" count is therefore 2, from the two rows inserted just above.
        sql(DaoUtil.getDbConfig(), "insert into admin_activity(ctime, uname, clt_ip, upage, action)"
                + " values('20240105103000', 'admin', '127.0.0.1', 'user', 'add')");

        // no window given: the last 30 days
        dao.action = "add";
        assertEquals(2, dao.selectCount());
        // With a page size of 1, page 2 holds the second of the two matching rows, so the list has
        // exactly one entry.
        dao.limit = 1;
        dao.page = 2;
        assertEquals(1, dao.selectList().size());

        dao = new AdminActivityDao();
        // A ten-minute window that takes in only the row inserted directly above, whatever the
        // current time.
        dao.stime = "2024/01/05 10:30";
        dao.etime = "2024/01/05 10:40";
        assertEquals(1, dao.selectCount());
        // The stored 14-digit time comes back trimmed to minutes, while getStime returns the
        // window start in the form it was given.
        assertEquals("202401051030", dao.selectList().get(0).ctime);
        assertEquals("2024/01/05 10:30", dao.getStime());
    }

    @Test
    void dhcpLogFromTheStartMinute() {
        // Three rows at 10:30, 10:35 and 10:41; the last one lies past the 10:40 window end.
        sql(DaoUtil.getDbTraffic(), "insert into dhcp(ctime, type, mac, src_ip, lease_ip) values"
                + "('202401051030', 1, 'AA', '0.0.0.0', '127.0.0.51'), ('202401051035', 3, 'BB', '127.0.0.52', '127.0.0.52'),"
                + " ('202401051041', 3, 'BB', '127.0.0.52', '127.0.0.52')");
        DhcpLogDao dao = new DhcpLogDao();
        dao.stime = "2024/01/05 10:30";
        dao.etime = "2024/01/05 10:40";
        // An address filter that is not an IP still lets both rows inside the window through, so
        // the count is 2, and the 10:30 row at the start minute is included.
        dao.srcIp = "not-an-ip";
        assertEquals(2, dao.selectCount());
        dao.limit = 1;
        dao.page = 2;
        // Page 2 of size 1 holds AA, the older 10:30 row, so the list runs newest first.
        assertEquals("AA", dao.selectList().get(0).mac);

        dao = new DhcpLogDao();
        dao.stime = "2024/01/05 10:00";
        dao.etime = "2024/01/05 11:00";
        // A partial MAC "B" together with the lease address matches both BB rows within 10:00 to
        // 11:00.
        dao.mac = "B";
        dao.leaseIp = "127.0.0.52";
        assertEquals(2, dao.selectCount());
    }

    @Test
    void dailyReport() {
        // An empty user gives the totals report; reqSum 100 is the daily count row for that day.
        D1ReportDao all = new D1ReportDao("2024/01/05", "");
        assertEquals("2024/01/05", all.getStime());
        assertEquals(100, all.getStats().reqSum);
        var trend = all.getRequestTrend();
        // The trend is a JSON map from hour to count that starts at 00:00, with hours that have no
        // rows shown as 0. The 40 at 09:00 comes from the hourly count table.
        assertTrue(trend.chart1.startsWith("{\"00:00\":\"0\","), trend.chart1);
        assertTrue(trend.chart1.contains("\"09:00\":\"40\""), trend.chart1);

        // The name resolves to user id 1, so the figures come from the log rows: 3 + 2 = 5
        // requests over domains 1 and 2.
        D1ReportDao alice = new D1ReportDao("2024/01/05", "alice");
        assertEquals(1, alice.userId);
        var stats = alice.getStats();
        assertEquals(5, stats.reqSum);
        assertEquals(2, stats.domainCnt);
        trend = alice.getRequestTrend();
        // The per-user trend is built from the log rows' hour column: 3 at 09 and 2 at 10.
        assertTrue(trend.chart1.contains("\"09:00\":\"3\",\"10:00\":\"2\""), trend.chart1);
        // In a per-user report the user top list is the empty map.
        assertEquals("{}", alice.getUserTop(5).chart1);

        // an unknown user gets an empty per-user report, not the totals
        assertEquals(0, new D1ReportDao("2024/01/05", "nobody").getStats().reqSum);
        // Names are ordered without regard to case, so alice comes before Bob, and the
        // address-like entry comes after them.
        assertEquals(List.of("alice", "Bob", "10.0.0.5"), all.getLogUserList());
    }

    @Test
    void weeklyReport() {
        // The week runs from the given Monday. The 1000 dated 2024/01/08 is left out even though
        // getEtime reports that day, so reqSum is 10 + 100 = 110.
        D7ReportDao all = new D7ReportDao("2024/01/01", "");
        assertEquals("2024/01/08", all.getEtime());
        assertEquals(110, all.getStats().reqSum);
        // One entry per weekday in Mon to Sun order, with 0 for days that have no count row.
        assertEquals("{\"Mon\":\"10\",\"Tue\":\"0\",\"Wed\":\"0\",\"Thu\":\"0\",\"Fri\":\"100\",\"Sat\":\"0\",\"Sun\":\"0\"}",
                all.getRequestTrend().chart1);

        D7ReportDao alice = new D7ReportDao("2024/01/01", "alice");
        // Alice's 5 requests all fall on the Friday, 2024/01/05.
        assertEquals(5, alice.getStats().reqSum);
        assertTrue(alice.getRequestTrend().chart1.contains("\"Fri\":\"5\""));
    }

    @Test
    void policiesSystemFirstThenByNameAndOrphansRemoved() {
        // Adds two policies out of order, plus link rows that point to a user, group and whitelist
        // entry that do not exist.
        sql(DaoUtil.getDbConfig(), "insert into policy(name) values('zeta'), ('Alpha')",
                "insert into user_grp(user_id, grp_id) values(99, 99)", "insert into wh_policy(wh_id, policy_id) values(98, 1)");
        // The built-in Default comes first, then the other names without regard to case: Alpha
        // before zeta.
        assertEquals(List.of("Default", "Alpha", "zeta"), List.copyOf(DaoUtil.getPolicyIdNameMap().values()));

        assertTrue(DaoUtil.deleteOrphan());
        // The sum of both tables' counts is 0 only if deleteOrphan emptied both of them.
        assertEquals(0, queryInt(DaoUtil.getDbConfig(), "select (select count(*) from user_grp) + count(*) from wh_policy"));
    }
}
