/*
 * Tests the request, signal and NetFlow log DAOs and the report DAOs on rows put into the traffic
 * database with tsql. Each log test uses the two-hour window FROM to TO and then narrows it with
 * user, flag, address or protocol fields before selectCount and selectList. The report tests cover
 * the dashboard figures for H2ReportDao's own window, per-5-minute trend keys, top lists for a
 * chosen window and user, and the cached stats that outlive deleted rows.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import admin.AppPaths;
import nxd.data.NetflowData;
import nxd.data.ReportStatsData;

import org.junit.jupiter.api.Test;

/** The request, signal and NetFlow logs and the dashboard report, read from the traffic DB. */
class TrafficLogDaoTest extends GzDaoHome {

    /**
     * Covers the seeded rows at 10:00 to 10:02.
     */
    private static final String FROM = "2024/01/01 09:00";
    private static final String TO = "2024/01/01 11:00";

    @Test
    void requestLogIsCountedSearchedPagedAndExported() throws Exception {
        tsql("insert into request(ctime, block_flag, domain, clt_ip, user, policy, grp, category) values"
                + "('202401011000', 0, 'a.example', '127.0.0.1', 'alice', '', '', ''),"
                + "('202401011001', 1, 'b.example', '127.0.0.2', 'bob', '', '', ''),"
                + "('202401011002', 1, 'c.example', '127.0.0.1', 'alice', '', '', '')");
        // With no filter the count comes from the per-minute totals: 9, not the 3 request rows.
        tsql("insert into request_count_1m(ctime, req_cnt, block_cnt) values('202401011000', 9, 4)");
        assertEquals(9, new RequestDao() {{ stime = FROM; etime = TO; }}.selectCount());
        // "ali" matches alice's two rows. Page 2 of size 1 holds the older 10:00 row, a.example,
        // so the list runs newest first.
        RequestDao alice = new RequestDao() {{ stime = FROM; etime = TO; user = "ali"; limit = 1; page = 2; }};
        assertEquals(2, alice.selectCount());
        assertEquals("a.example", alice.selectList().get(0).domain);
        RequestDao blocked = new RequestDao() {{ stime = FROM; etime = TO; blockFlag = true; cltIp = "127.0.0.1"; }};
        assertEquals(1, blocked.selectCount());
        assertTrue(blocked.writeCsvFile("req.csv"));
        String csv = Files.readString(Paths.get(AppPaths.workDir, "req.csv"));
        assertTrue(csv.startsWith("Time,Block,Count"), csv);
        // The block flag is written as Y, and each row's count is 1.
        assertTrue(csv.contains(",Y,1,") && csv.contains(",c.example,alice,127.0.0.1,"), csv);
    }

    @Test
    void signalAndNetflowLogsAreSearchedByUserKindAndAddress() {
        tsql("insert into signal(ctime, user, clt_ip, domain) values"
                + "('202401011000', 'alice', '127.0.0.1', 'ping.signal.example'),"
                + "('202401011001', 'alice', '127.0.0.1', 'stop.signal.example'),"
                + "('202401011002', 'bob', '127.0.0.2', 'ping.signal.example')");
        // The ping flag and user "ali" leave alice's ping row; its signal kind PING comes from the
        // ping.signal.example domain.
        SignalDao signals = new SignalDao() {{ stime = FROM; etime = TO; user = "ali"; signalPing = true; }};
        assertEquals(1, signals.selectCount());
        assertEquals("PING", signals.selectList().get(0).signal);

        // 127.0.0.1 = 2130706433
        tsql("insert into netflow(ctime, clt_ip, user, src_ip, dst_ip, src_port, dst_port, size, protocol) values"
                + "('202401011000', '127.0.0.1', 'alice', 2130706433, 2130706434, 1000, 53, 10, 17),"
                + "('202401011001', '127.0.0.1', 'alice', 2130706433, 2130706435, 1001, 443, 1, 6),"
                + "('202401011002', '127.0.0.2', 'bob', 2130706434, 2130706435, 1002, 443, 5, 6)");
        // "ali" matches alice's two flows.
        assertEquals(2, new NetflowDao() {{ stime = FROM; etime = TO; user = "ali"; }}.selectCount());
        NetflowDao tcp = new NetflowDao() {{ stime = FROM; etime = TO; protocol = 6; dstIp = "127.0.0.3"; }};
        assertEquals(2, tcp.selectCount());
        assertEquals("127.0.0.2", tcp.selectList().get(0).srcIp);
        // userSumFlag gives one row per user, two here; alice's sizes add up to 10 + 1 = 11 and
        // come first.
        NetflowDao perUser = new NetflowDao() {{ stime = FROM; etime = TO; userSumFlag = true; }};
        assertEquals(2, perUser.selectCount());
        List<NetflowData> sums = perUser.selectList();
        assertEquals("alice", sums.get(0).user);
        assertEquals(11, sums.get(0).size);
    }

    @Test
    void dashboardReportSumsTheLastTwoHoursAndKeepsItInTheCache() {
        H2ReportDao report = new H2ReportDao();
        // Rows are dated at the report's own window edges, so they fall inside H2ReportDao's
        // default window.
        tsql("insert into request_count_5m(ctime, req_sum, req_cnt, block_sum, block_cnt) values(?, 7777, 3, 2, 1)",
                report.etime);
        tsql("insert into log_domain(id, domain) values(901, 'top.example')");
        tsql("insert into log_user(id, user) values(901, 'alice')");
        tsql("insert into log(ctime, user_id, domain_id, clt_ip_id, first_catid, cnt) values(?, 901, 901, 1, 1, 4)",
                report.stime);
        ReportStatsData stats = report.getStats();
        // reqSum comes from the 5-minute table, and domainCnt from the log rows.
        assertEquals(7777, stats.reqSum);
        assertEquals(1, stats.domainCnt);
        // QueryLog keys a 5-minute bucket by its first minute: at 12:07 the trend shows the one of 12:05
        tsql("insert into request_count_5m(ctime, req_sum) values('202401011205', 55)");
        // The window ends at 12:07, and the last trend key is 12:05 with the 55 inserted above.
        assertTrue(new H2ReportDao() {{ stime = "202401011007"; etime = "202401011207"; }}.getRequestTrend().chart1.endsWith("\"12:05\":\"55\"}"));
        assertTrue(report.getDomainTop(5).chart1.contains("top.example"));
        // A null user with id 0 gives the top list for all users.
        assertTrue(new TopReportDao(report.stime, report.etime, null, 0).getUserTop(5).chart1.contains("alice"));

        tsql("delete from request_count_5m");
        // The count rows are gone, yet the same report object still returns 7777 from its cache.
        assertEquals(7777, report.getStats().reqSum);
    }

    @Test
    void topReportsTakeTheChosenWindowAndTheUser() {
        tsql("insert into log_domain(id, domain) values(902, 'old.example')");
        tsql("insert into log_user(id, user) values(902, 'carol'), (903, 'dave')");
        tsql("insert into log_clt_ip(id, clt_ip) values(902, '127.0.0.9'), (903, '127.0.0.10')");
        tsql("insert into log(ctime, user_id, domain_id, clt_ip_id, first_catid, cnt) values"
                + "('202301011000', 902, 902, 902, 1, 1), ('202301011000', 903, 902, 903, 1, 1)");
        // The rows lie in 2023, so only a window chosen around them finds old.example.
        assertTrue(new H2ReportDao() {{ stime = "202301010900"; etime = "202301011100"; }}.getDomainTop(5).chart1.contains("old.example"));
        // Narrowed to carol (id 902): her address shows and dave's does not, and dave is missing
        // from the user top list too.
        TopReportDao carol = new TopReportDao("202301010900", "202301011100", "carol", 902);
        String ips = carol.getCltIpTop(5).chart1;
        assertTrue(ips.contains("127.0.0.9") && !ips.contains("127.0.0.10"), ips);
        assertFalse(carol.getUserTop(5).chart1.contains("dave"));
    }
}
