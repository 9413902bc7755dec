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

    ReportCache cache = null;

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public TopReportDao(String stime, String etime, String user, int userId) {
        this.stime = stime;
        this.etime = etime;
        this.user = user;
        this.userId = userId;
        cache = new ReportCache();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    // Resolves an id to its name in the matching log_<type> table.
    private String lookupName(String type, int id) {
        try (var db = DaoUtil.getDbTraffic()) {
            return db.queryString(
                    String.format("select t.%s from log_%s t where id = ? limit 1", type, type), new Object[]{id}
            );
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public ReportChartData getDomainTop(int rows) {
        String kw = cache.makeKw(userId + "_domain_top" + rows, stime, etime);
        ReportChartData ret = cache.getChart(kw);
        if (ret != null) {
            return ret;
        }
        ret = new ReportChartData();
        Database db = DaoUtil.getDbTraffic();
        String xuser1 = "";
        String xuser2 = "";
        if (userId > 0) {
            xuser1 = " and user_id = " + userId;
            xuser2 = " and user_id = " + userId;
        }
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String query1 = "select domain_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser1
                + " group by domain_id order by cnt desc limit " + rows;
        RowSet rs1 = db.openRowSet(query1);
        ChartBuilder cb1 = new ChartBuilder();
        while (rs1.next()) {
            int id = rs1.getInt("domain_id");
            String value = rs1.getString("cnt");
            String label = lookupName("domain", id);
            cb1.add(label, value);
        }
        rs1.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String query2 = "select domain_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser2
                + " group by domain_id order by cnt desc limit " + rows;
        RowSet rs2 = db.openRowSet(query2);
        ChartBuilder cb2 = new ChartBuilder();
        while (rs2.next()) {
            int id = rs2.getInt("domain_id");
            String value = rs2.getString("cnt");
            String label = lookupName("domain", id);
            cb2.add(label, value);
        }
        rs2.close();
        db.close();
        ret.chart1 = cb1.toString();
        ret.chart2 = cb2.toString();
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
        String xuser1 = "";
        String xuser2 = "";
        if (userId > 0) {
            xuser1 = " and user_id = " + userId;
            xuser2 = " and user_id = " + userId;
        }
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String query1 = "select first_catid as category_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser1
                + " group by first_catid order by cnt desc limit " + rows;
        RowSet rs1 = db.openRowSet(query1);
        ChartBuilder cb1 = new ChartBuilder();
        while (rs1.next()) {
            int id = rs1.getInt("category_id");
            String value = rs1.getString("cnt");
            String label = lookupName("category", id);
            cb1.add(label, value);
        }
        rs1.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String query2 = "select first_catid as category_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser2
                + " group by first_catid order by cnt desc limit " + rows;
        RowSet rs2 = db.openRowSet(query2);
        ChartBuilder cb2 = new ChartBuilder();
        while (rs2.next()) {
            int id = rs2.getInt("category_id");
            String value = rs2.getString("cnt");
            String label = lookupName("category", id);
            cb2.add(label, value);
        }
        rs2.close();
        db.close();
        ret.chart1 = cb1.toString();
        ret.chart2 = cb2.toString();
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
        String xuser = userId > 0 ? " and user_id = " + userId : "";
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String query1 = "select user_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser
                + " group by user_id order by cnt desc limit " + rows;
        RowSet rs1 = db.openRowSet(query1);
        ChartBuilder cb1 = new ChartBuilder();
        while (rs1.next()) {
            int id = rs1.getInt("user_id");
            String value = rs1.getString("cnt");
            String label = lookupName("user", id);
            cb1.add(label, value);
        }
        rs1.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String query2 = "select user_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser
                + " group by user_id order by cnt desc limit " + rows;
        RowSet rs2 = db.openRowSet(query2);
        ChartBuilder cb2 = new ChartBuilder();
        while (rs2.next()) {
            int id = rs2.getInt("user_id");
            String value = rs2.getString("cnt");
            String label = lookupName("user", id);
            cb2.add(label, value);
        }
        rs2.close();
        db.close();
        ret.chart1 = cb1.toString();
        ret.chart2 = cb2.toString();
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
        String xuser = userId > 0 ? " and user_id = " + userId : "";
        // log ///////////////////////////////////////////////////////////////////////////////////////////////////
        String query1 = "select clt_ip_id, sum(cnt) cnt from log"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser
                + " group by clt_ip_id order by cnt desc limit " + rows;
        RowSet rs1 = db.openRowSet(query1);
        ChartBuilder cb1 = new ChartBuilder();
        while (rs1.next()) {
            int id = rs1.getInt("clt_ip_id");
            String value = rs1.getString("cnt");
            String label = lookupName("clt_ip", id);
            cb1.add(label, value);
        }
        rs1.close();
        // block /////////////////////////////////////////////////////////////////////////////////////////////////
        String query2 = "select clt_ip_id, sum(cnt) cnt from block"
                + String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime) + xuser
                + " group by clt_ip_id order by cnt desc limit " + rows;
        RowSet rs2 = db.openRowSet(query2);
        ChartBuilder cb2 = new ChartBuilder();
        while (rs2.next()) {
            int id = rs2.getInt("clt_ip_id");
            String value = rs2.getString("cnt");
            String label = lookupName("clt_ip", id);
            cb2.add(label, value);
        }
        rs2.close();
        db.close();
        ret.chart1 = cb1.toString();
        ret.chart2 = cb2.toString();
        cache.addCache(kw, ret);
        return ret;
    }
}
