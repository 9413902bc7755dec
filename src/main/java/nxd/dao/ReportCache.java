/*
 * Stores and reads cached report results in the report_cache table of the traffic database. Each
 * row is found by a key that makeKw builds from a start time, an end time and a chart type. Stats
 * and chart data are written by separate addCache overloads. Each overload inserts its own row,
 * stamped with the database's current time in yyyyMMddHHmm form. The data is read back through
 * getStats or getChart, which look the row up by the same key.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import dbutil.lib.RowSet;
import dbutil.lib.Database;

class ReportCache extends FirstDao {

  public ReportCache() {
    super();
  }

  /**
   * Joins the three parts with commas, so makeKw("a", "b", "c") gives "a,b,c". Writers and readers
   * must build the key the same way, or lookups will not match stored rows.
   */
  public String makeKw(String sTime, String eTime, String cType)
  {
    return String.format("%s,%s,%s", sTime, eTime, cType);
  }
  
  
  public void addCache(String kw, ReportStatsData o) {
    logger.debug("RCaC, " + kw);
    
    // The try-with-resources closes the connection even if the insert throws, but the exception
    // itself is not caught here and reaches the caller.
    try(Database db = DaoUtil.getDbTraffic()) {
      String sql
        = "insert into report_cache(ctime, kw, req_sum, req_cnt, block_sum, block_cnt, domain_cnt, user_cnt, clt_ip_cnt)"
        + " values(formatdatetime(now(), 'yyyyMMddHHmm'), ?, ?, ?, ?, ?, ?, ?, ?)";
      db.update(sql, new Object[] {
        kw
        , o.reqSum
        , o.reqCnt
        , o.blockSum
        , o.blockCnt
        , o.domainCnt
        , o.userCnt
        , o.cltIpCnt
      });
    }
    
  }
  
  public void addCache(String kw, ReportChartData o) {
    logger.debug("RCaC, " + kw);
    
    try(Database db = DaoUtil.getDbTraffic()) {
      String sql
        = "insert into report_cache(ctime, kw, chart1, chart2)"
        + " values(formatdatetime(now(), 'yyyyMMddHHmm'), ?, ?, ?)";
      db.update(sql, new Object[] {
        kw
        , o.chart1
        , o.chart2
      });
    }
    
  }
  
  public ReportStatsData getStats(String kw) {
    ReportStatsData o = null;
    
    Database db = DaoUtil.getDbTraffic();
    String sql
      = "select *"
      + " from report_cache"
      + " where kw = ?";
    RowSet rs = db.queryRowSet(sql, new Object[] {
      kw  
    });
    // If queryRowSet returns null, the method returns null. Otherwise one row is read and its
    // seven counters are copied before the row set is closed.
    if(rs != null) {
      o = new ReportStatsData();
      o.reqSum = rs.getInt("req_sum");
      o.reqCnt = rs.getInt("req_cnt");
      o.blockSum = rs.getInt("block_sum");
      o.blockCnt = rs.getInt("block_cnt");
      o.domainCnt = rs.getInt("domain_cnt");
      o.userCnt = rs.getInt("user_cnt");
      o.cltIpCnt = rs.getInt("clt_ip_cnt");
      rs.close();
    }
    db.close();
    
    return o;
  }
  
  public ReportChartData getChart(String kw) {
    ReportChartData o = null;
    
    Database db = DaoUtil.getDbTraffic();
    String sql
      = "select *"
      + " from report_cache"
      + " where kw = ?";
    RowSet rs = db.queryRowSet(sql, new Object[] {
      kw  
    });
    // Only chart1 and chart2 are read, so this lookup depends on the row written by the chart
    // overload of addCache.
    if(rs != null) {
      o = new ReportChartData();
      o.chart1 = rs.getString("chart1");
      o.chart2 = rs.getString("chart2");
      rs.close();
    }
    db.close();
    
    return o;
  }
}
