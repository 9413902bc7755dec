/*
 * Builds a one-day traffic report, for all users or for one user. The constructor fixes a window
 * [stime, etime) in yyyyMMdd and turns the user name into an id. The stats and hourly-trend
 * methods query that window and cache results in ReportCache, keyed by user id and window. Top-N
 * lists go to a TopReportDao built with the same window. Per-user figures come from the raw block
 * and log tables; global figures come from the request_count_1d and request_count_1h tables.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.util.DateFormatter;
import nxd.util.JsonBuilder;
import dbutil.lib.DateUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class D1ReportDao extends FirstDao {
  public String stime = "";
  public String etime = "";
  public String user = "";
  /**
   * 0 means the global report. A named user who is not found gets 10000000, so the per-user path
   * is still taken and global totals are not used.
   */
  public int userId = 0;
  TopReportDao topReport = null;
  ReportCache reportCache = null;

  public D1ReportDao(String stime, String user) {
    this.stime = stime;
    this.user = user;

    this.stime = DateFormatter.toCompactDate(this.stime);
    // Keeps digits only, so a slash form such as yyyy/MM/dd becomes yyyyMMdd.
    this.stime = this.stime.replaceAll("\\D", ""); // to digits

    // Equal-length yyyyMMdd strings compare in date order, so an empty date, today or a future day
    // is replaced by yesterday.
    if (StringUtils.isEmpty(this.stime) || this.stime.compareTo(DateUtil.formatNow("yyyyMMdd")) >= 0) {
      this.stime = DateUtil.formatFromNow("yyyyMMdd", (-1) * 86400);
    }

    // etime is the exclusive end, one day after stime. For example, 20210130 gives 20210131.
    this.etime = DateUtil.addSeconds("yyyyMMdd", this.stime, 86400);

    if (! StringUtils.isEmpty(this.user)) {
      this.userId = DaoUtil.selectLogUserById(this.user);
      if (this.userId == 0) {
        this.userId = 10000000;
      }
    }

    topReport = new TopReportDao(this.stime, this.etime, this.user, this.userId);
    reportCache = new ReportCache();
  }

  public String getStimeOld() {
    // A value that already contains "/" is returned unchanged. Otherwise it is reformatted from
    // yyyyMMdd to yyyy/MM/dd.
    var ret = this.stime;
    if (! StringUtils.isEmpty(this.stime)) {
      if (! this.stime.contains("/")) {
        ret = DateUtil.reformat("yyyyMMdd", "yyyy/MM/dd", this.stime);
      }
    }
    return ret;
  }

  public String getStime() {
    var ret = this.stime;
    if (! StringUtils.isEmpty(this.stime)) {
      ret = DateFormatter.toDisplayDate(this.stime);
    }
    return ret;
  }

  /////////////////////////////////////////////////////////////////////////////////////
  /// stats
  /////////////////////////////////////////////////////////////////////////////////////
  private ReportStatsData getUserStats() {
    // Queries block first and then log. If a query returns null, the method returns with whatever
    // was filled so far, for example block figures with no request figures.
    var stats = new ReportStatsData();
    var db = DaoUtil.getDbTraffic();
    RowSet rs = null;

    var query = "select sum(cnt) block_sum, count(*) block_cnt from block where ctime >= ? and ctime < ?";
    query += " and user_id = ?";
    var params = new Object[] { this.stime, this.etime, this.userId };
    rs = db.queryRowSet(query, params);
    if (rs != null) {
      stats.blockSum = rs.getInt("block_sum");
      stats.blockCnt = rs.getInt("block_cnt");
    } else {
      db.close();
      return stats;
    }
    rs.close();

    query = "select sum(cnt) req_sum, count(*) req_cnt, count(distinct domain_id) domain_cnt from log where ctime >= ? and ctime < ?";
    query += " and user_id = ?";
    params = new Object[] { this.stime, this.etime, this.userId };
    rs = db.queryRowSet(query, params);
    if (rs == null) {
      db.close();
      return stats;
    }
    stats.reqSum = rs.getInt("req_sum");
    stats.reqCnt = rs.getInt("req_cnt");
    stats.domainCnt = rs.getInt("domain_cnt");
    rs.close();

    db.close();

    return stats;
  }

  private ReportStatsData getGlobalStats() {
    var stats = new ReportStatsData();
    var db = DaoUtil.getDbTraffic();

    // Reads the precomputed row for the day. If there is no row, the fields stay as constructed.
    var query = "select * from request_count_1d where ctime = ?";
    RowSet rs = db.queryRowSet(query, new Object[]{this.stime});
    if (rs != null) {
      stats.reqSum = rs.getInt("req_sum");
      stats.reqCnt = rs.getInt("req_cnt");
      stats.blockSum = rs.getInt("block_sum");
      stats.blockCnt = rs.getInt("block_cnt");
      stats.domainCnt = rs.getInt("domain_cnt");
      stats.userCnt = rs.getInt("user_cnt");
      stats.cltIpCnt = rs.getInt("clt_ip_cnt");
      rs.close();
    }

    db.close();

    return stats;
  }

  public ReportStatsData getStats() {
    ReportStatsData stats = null;
    // The user id is part of the cache key, so global (0) and per-user results for the same day
    // are cached apart. Results are cached even when a query returned nothing.
    var keyword = userId + "_d1stats";
    var ckey = reportCache.makeKw(keyword, this.stime, this.etime);
    stats = reportCache.getStats(ckey);

    if (stats != null) { return stats; }

    if (userId > 0) {
      stats = getUserStats();
    } else {
      stats = getGlobalStats();
    }

    reportCache.addCache(ckey, stats);

    return stats;
  }


  /////////////////////////////////////////////////////////////////////////////////////
  /// trend
  /////////////////////////////////////////////////////////////////////////////////////
  private Map<String, String> hourSlots(String format, String stime, int secs, int nth) {
    // Each generated yyyyMMddHH value is cut to its HH part (substring 8..10). The LinkedHashMap
    // keeps time order. With stime+"00", 3600 seconds and 24 steps, it pre-fills "00" to "23" with
    // "0", so hours with no rows still appear on the chart.
    var ret = new LinkedHashMap<String, String>();
    var hours = DateUtil.series(format, stime, secs, nth);
    for (var hour : hours) {
      ret.put(hour.substring(8, 10), "0");
    }
    return ret;
  }

  /**
   * @return {chart1: hh-logsum json, chart2: hh-blocksum json}
  */
  private ReportChartData getUserTrendChart() {
    var chart = new ReportChartData();
    var db = DaoUtil.getDbTraffic();
    RowSet rs = null;
    String query = "", log_hh_json = "", block_hh_json = "";
    final int HOUR = 3600;

    query = "select hh, sum(cnt) cnt from log";
    query += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
    query += " and user_id = " + userId;
    query += " group by hh order by hh";
    rs = db.openRowSet(query);
    var log_hh = hourSlots("yyyyMMddHH", this.stime + "00", HOUR, 24);
    // Each returned hour's sum replaces its "0" placeholder.
    while(rs.next()) {
      var hh = rs.getString("hh");
      var cnt = rs.getInt("cnt") + "";
      log_hh.put(hh, cnt);
      if(log_hh.get(hh) != null) log_hh.put(hh, cnt);
    }
    rs.close();

    query = "select hh, sum(cnt) cnt from block";
    query += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
    query += " and user_id = " + userId;
    query += " group by hh order by hh";
    rs = db.openRowSet(query);
    var block_hh = hourSlots("yyyyMMddHH", this.stime + "00", HOUR, 24);
    while(rs.next()) {
      var hh = rs.getString("hh");
      var cnt = rs.getInt("cnt") + "";
      // Only hours already in the map are written, so an hh value outside the 24 slots is ignored.
      if(block_hh.get(hh) != null) block_hh.put(hh, cnt);
    }
    rs.close();
    db.close();

    // Keys become labels such as "07:00", keeping the map's hour order.
    var json = new JsonBuilder();
    for (Map.Entry<String, String> entry : log_hh.entrySet())
      json.put(entry.getKey() + ":00", entry.getValue());
    log_hh_json = json.toString();

    json = new JsonBuilder();
    for (Map.Entry<String, String> entry : block_hh.entrySet())
      json.put(entry.getKey() + ":00", entry.getValue());
    block_hh_json = json.toString();

    chart.chart1 = log_hh_json;
    chart.chart2 = block_hh_json;

    return chart;
  }

  /**
   * @return hourly trend {chart1: hh-reqsum json, chart2: hh-blocksum json}
  */
  public ReportChartData getRequestTrend() {
    var keyword = userId + "_d1trend";
    var ckey = reportCache.makeKw(keyword, this.stime, this.etime);
    var out = reportCache.getChart(ckey);

    if (out != null) { return out; }

    // Per-user trends are built from the raw tables. The global trend below reads hourly totals
    // from request_count_1h.
    if (userId > 0) {
      out = getUserTrendChart();
      reportCache.addCache(ckey, out);
      return out;
    }

    out = new ReportChartData();
    var db = DaoUtil.getDbTraffic();
    var query = "";
    RowSet rs = null;

    query = "select * from request_count_1h";
    query += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
    rs = db.openRowSet(query);

    // Rows are keyed by their ctime string and then looked up with the yyyyMMddHH values from
    // range, so any hour with no matching row is charted as "0".
    var req = new HashMap<String, String>();
    var block = new HashMap<String, String>();
    while(rs.next()) {
      var ctime_key = rs.getString("ctime");

      var req_sum = rs.getString("req_sum");
      req.put(ctime_key, req_sum);

      var block_sum = rs.getString("block_sum");
      block.put(ctime_key, block_sum);
    }
    rs.close();
    db.close();

    var req_json = new JsonBuilder();
    var block_json = new JsonBuilder();
    for (var key : DateUtil.range("yyyyMMddHH", this.stime + "00"
                              , this.etime + "00", 3600)) {
      // The HH part of each key becomes the label, giving the same label form as the per-user
      // chart.
      var label = key.substring(8, 10) + ":00";
      var val = req.get(key);
      if (val == null) {
        req_json.put(label, "0");
      } else {
        req_json.put(label, val);
      }
      val = block.get(key);
      if (val == null) {
        block_json.put(label, "0");
      } else {
        block_json.put(label, val);
      }
    }

    out.chart1 = req_json.toString();
    out.chart2 = block_json.toString();

    reportCache.addCache(ckey, out);

    return out;
  }

  /////////////////////////////////////////////////////////////////////////////////////
  /// domains, categories, users
  /////////////////////////////////////////////////////////////////////////////////////
  public ReportChartData getDomainTop(int limit) {
    return topReport.getDomainTop(limit);
  }

  public ReportChartData getCategoryTop(int limit) {
    return topReport.getCategoryTop(limit);
  }

  public ReportChartData getUserTop(int limit) {
    // A report for one user has no user ranking, so it returns an empty chart and does not call
    // TopReportDao.
    if (this.userId > 0) {
      return new ReportChartData();
    } else {
      return topReport.getUserTop(limit);
    }
  }

  public ReportChartData getCltIpTop(int limit) {
    // Client IP ranking is likewise skipped for a single-user report.
    if (this.userId > 0) {
      return new ReportChartData();
    } else {
      return topReport.getCltIpTop(limit);
    }
  }

  public List<String> getLogUserList() {
    return DaoUtil.getLogUserList();
  }

}
