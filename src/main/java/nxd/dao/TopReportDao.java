/*
 * Builds paired top-N ranking charts for a report: each public method sums `cnt` per id from the
 * `log` table and, separately, from the `block` table, within the half-open range [stime, etime).
 * When `userId` is positive, both queries are limited to that user. Each id in the result is
 * turned into a display label through `lookupName`, one extra query per row, and fed into a
 * `ChartBuilder`. The two chart strings are stored in a `ReportChartData` and kept in a
 * `ReportCache`, so a repeat call with the same user, kind, row count and range skips the
 * database.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import dbutil.lib.RowSet;
import dbutil.lib.Database;
import nxd.util.ChartBuilder;

class TopReportDao extends FirstDao {

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public String stime = "";
    public String etime = "";
    public String user = "";
    public int userId = 0;

    /**
     * Created fresh by the constructor; every method checks it before querying and fills it after,
     * keyed through `makeKw`.
     */
    ReportCache cache = null;

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public TopReportDao(String stime, String etime, String user, int userId) {
        // The range bounds and user id are fixed here and read by every query and cache key, so
        // one instance serves one report window.
        this.stime = stime;
        this.etime = etime;
        this.user = user;
        this.userId = userId;
        cache = new ReportCache();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    // Resolves an id to its name in the matching log_<type> table.
    private String lookupName(String type, int id) {
        // Opens its own connection per call and closes it through try-with-resources. The type
        // picks both table and column, e.g. "domain" queries column `domain` of `log_domain`, and
        // "clt_ip" queries `clt_ip` of `log_clt_ip`.
        try (var db = DaoUtil.getDbTraffic()) {
            return db.queryString(
                    String.format("select t.%s from log_%s t where id = ? limit 1", type, type), new Object[]{id}
            );
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public ReportChartData getDomainTop(int rows) {
        // The key includes `rows`, so with userId 3 and rows 10 the prefix is "3_domain_top10". A
        // later call for 20 rows misses the cache and queries again.
        String kw = cache.makeKw(userId + "_domain_top" + rows, stime, etime);
        ReportChartData ret = cache.getChart(kw);
        // A cache hit returns the stored object itself without touching the database.
        if (ret != null) {
            return ret;
        }
        ret = new ReportChartData();
        Database db = DaoUtil.getDbTraffic();
        String userFilter = "";
        // A `userId` of 0 or below adds no filter and ranks across all users; `userId` 7 appends "
        // and user_id = 7" to both queries.
        if (userId > 0) {
            userFilter = " and user_id = " + userId;
        }
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String logQuery = "select domain_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by domain_id order by cnt desc limit " + rows;
        // Rows arrive by summed count, highest first, capped at `rows`. `ctime` equal to `etime`
        // is excluded, while `ctime` equal to `stime` is included.
        RowSet logRows = db.openRowSet(logQuery);
        ChartBuilder logChart = new ChartBuilder();
        while (logRows.next()) {
            int id = logRows.getInt("domain_id");
            // The sum is read as a string and passed to the chart unchanged.
            String value = logRows.getString("cnt");
            // Each ranked id costs one more connection and query to fetch its label.
            String label = lookupName("domain", id);
            logChart.add(label, value);
        }
        logRows.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String blockQuery = "select domain_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by domain_id order by cnt desc limit " + rows;
        // Same shape as the `log` query, so the two charts rank the same kind of key over the same
        // window and user filter.
        RowSet blockRows = db.openRowSet(blockQuery);
        ChartBuilder blockChart = new ChartBuilder();
        while (blockRows.next()) {
            int id = blockRows.getInt("domain_id");
            String value = blockRows.getString("cnt");
            String label = lookupName("domain", id);
            blockChart.add(label, value);
        }
        blockRows.close();
        // The shared connection is closed only after both row sets have been read and closed.
        db.close();
        // `chart1` always holds the `log` ranking and `chart2` the `block` ranking.
        ret.chart1 = logChart.toString();
        ret.chart2 = blockChart.toString();
        // Stored only after both charts are built, so a partly built result is never cached.
        cache.addCache(kw, ret);
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public ReportChartData getCategoryTop(int rows) {
        String kw = cache.makeKw(userId + "_category_top" + rows, stime, etime);
        ReportChartData ret = cache.getChart(kw);
        if (ret != null) {
            return ret;
        }
        ret = new ReportChartData();
        Database db = DaoUtil.getDbTraffic();
        String userFilter = "";
        if (userId > 0) {
            userFilter = " and user_id = " + userId;
        }
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String logQuery = "select first_catid as category_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by first_catid order by cnt desc limit " + rows;
        RowSet logRows = db.openRowSet(logQuery);
        ChartBuilder logChart = new ChartBuilder();
        while (logRows.next()) {
            int id = logRows.getInt("category_id");
            String value = logRows.getString("cnt");
            String label = lookupName("category", id);
            logChart.add(label, value);
        }
        logRows.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String blockQuery = "select first_catid as category_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by first_catid order by cnt desc limit " + rows;
        RowSet blockRows = db.openRowSet(blockQuery);
        ChartBuilder blockChart = new ChartBuilder();
        while (blockRows.next()) {
            int id = blockRows.getInt("category_id");
            String value = blockRows.getString("cnt");
            String label = lookupName("category", id);
            blockChart.add(label, value);
        }
        blockRows.close();
        db.close();
        ret.chart1 = logChart.toString();
        ret.chart2 = blockChart.toString();
        cache.addCache(kw, ret);
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public ReportChartData getUserTop(int rows) {
        String kw = cache.makeKw(userId + "_user_top" + rows, stime, etime);
        ReportChartData ret = cache.getChart(kw);
        if (ret != null) {
            return ret;
        }
        ret = new ReportChartData();
        Database db = DaoUtil.getDbTraffic();
        // With a positive `userId`, grouping by `user_id` under `user_id = N` yields at most one
        // row, so each chart then shows just that user.
        String userFilter = userId > 0 ? " and user_id = " + userId : "";
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String logQuery = "select user_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by user_id order by cnt desc limit " + rows;
        RowSet logRows = db.openRowSet(logQuery);
        ChartBuilder logChart = new ChartBuilder();
        while (logRows.next()) {
            int id = logRows.getInt("user_id");
            String value = logRows.getString("cnt");
            String label = lookupName("user", id);
            logChart.add(label, value);
        }
        logRows.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String blockQuery = "select user_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by user_id order by cnt desc limit " + rows;
        RowSet blockRows = db.openRowSet(blockQuery);
        ChartBuilder blockChart = new ChartBuilder();
        while (blockRows.next()) {
            int id = blockRows.getInt("user_id");
            String value = blockRows.getString("cnt");
            String label = lookupName("user", id);
            blockChart.add(label, value);
        }
        blockRows.close();
        db.close();
        ret.chart1 = logChart.toString();
        ret.chart2 = blockChart.toString();
        cache.addCache(kw, ret);
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public ReportChartData getCltIpTop(int rows) {
        String kw = cache.makeKw(userId + "_clt_ip_top" + rows, stime, etime);
        ReportChartData ret = cache.getChart(kw);
        if (ret != null) {
            return ret;
        }
        ret = new ReportChartData();
        Database db = DaoUtil.getDbTraffic();
        // Client addresses are stored as ids; their labels come from column `clt_ip` of
        // `log_clt_ip`.
        String userFilter = userId > 0 ? " and user_id = " + userId : "";
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String logQuery = "select clt_ip_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by clt_ip_id order by cnt desc limit " + rows;
        RowSet logRows = db.openRowSet(logQuery);
        ChartBuilder logChart = new ChartBuilder();
        while (logRows.next()) {
            int id = logRows.getInt("clt_ip_id");
            String value = logRows.getString("cnt");
            String label = lookupName("clt_ip", id);
            logChart.add(label, value);
        }
        logRows.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String blockQuery = "select clt_ip_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + userFilter
                + " group by clt_ip_id order by cnt desc limit " + rows;
        RowSet blockRows = db.openRowSet(blockQuery);
        ChartBuilder blockChart = new ChartBuilder();
        while (blockRows.next()) {
            int id = blockRows.getInt("clt_ip_id");
            String value = blockRows.getString("cnt");
            String label = lookupName("clt_ip", id);
            blockChart.add(label, value);
        }
        blockRows.close();
        db.close();
        ret.chart1 = logChart.toString();
        ret.chart2 = blockChart.toString();
        cache.addCache(kw, ret);
        return ret;
    }
}
