/*
 * Builds a seven-day traffic report, either for one log user or for all users. The constructor
 * fixes the window and resolves the user name to userId. getStats and getRequestTrend then read
 * counts from the traffic database and store each result in ReportCache under a key made from
 * userId, the report name, stime and etime. A positive userId selects the per-user path over the
 * raw log and block tables; otherwise the daily rollup table request_count_1d is used. Top lists
 * go to a TopReportDao built with the same window, user and userId.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.DateFormatter;
import nxd.util.JsonBuilder;

public class D7ReportDao extends FirstDao {
    /**
     * Holds the start day as compact yyyyMMdd digits once the constructor finishes; etime is the
     * exclusive end, seven days later.
     */
    public String stime = "";
    public String etime = "";

    public String user = "";
    /**
     * Zero means no user filter, so the global report is built; any positive value selects the
     * per-user queries.
     */
    public int userId = 0;
    

    TopReportDao topReportDao = null;
    ReportCache reportCache = null;
    
    public D7ReportDao(final String stime, final String opt_user) {
        this.stime = stime;
        this.user = opt_user;

        // Normalizing and then stripping every non-digit turns a form such as yyyy/MM/dd into
        // yyyyMMdd, which the comparison and SQL below rely on.
        this.stime = DateFormatter.normalize(this.stime);
        this.stime = this.stime.replaceAll("\\D", "");

        // 604800 seconds is seven days, so this is the day one week before now in yyyyMMdd.
        final String defaultStime = DateUtil.relativeDate("yyyyMMdd", -604800);
        // A string comparison is enough because both values are eight fixed-width digits. An empty
        // start, or one within the last seven days or later, is pulled back to a week ago, so the
        // window never runs past today.
        if (StringUtils.isEmpty(this.stime) || this.stime.compareTo(defaultStime) >= 0) {
            this.stime = defaultStime;
        }
        // Queries use ctime >= stime and ctime < etime, so this end day itself is excluded and
        // exactly seven days are covered.
        etime = DateUtil.addSeconds("yyyyMMdd", this.stime, 604800);

        if (!StringUtils.isEmpty(user)) {
            userId = DaoUtil.selectLogUserById(user);
            // An unknown user name gets a positive id rather than 0, so the report stays on the
            // per-user path instead of falling back to global figures.
            if (userId == 0) {
                userId = 10000000;
            }
        }

        // Created last because it captures the final stime, etime and userId; building it earlier
        // would hand it the raw input.
        topReportDao = new TopReportDao(this.stime, etime, user, userId);

        reportCache = new ReportCache();
    }
    
    /**
     * Converts the stored yyyyMMdd to yyyy/MM/dd. A value that already contains a slash, or an
     * empty one, is returned unchanged.
     */
    public String getStimeOld() {
        String ret = stime;
        if (!StringUtils.isEmpty(stime) && !stime.contains("/")) {
            ret = DateUtil.convertFormat("yyyyMMdd", "yyyy/MM/dd", stime);
        }
        return ret;
    }

    public String getEtimeOld() {
        String ret = etime;
        if (!StringUtils.isEmpty(etime) && !etime.contains("/")) {
            ret = DateUtil.convertFormat("yyyyMMdd", "yyyy/MM/dd", etime);
        }

        return ret;
    }

    /**
     * Unlike getStimeOld, formatting is left entirely to DateFormatter; only an empty value skips
     * it.
     */
    public String getStime() {
        String ret = stime;
        if (!StringUtils.isEmpty(stime)) {
            ret = DateFormatter.format(stime);
        }
        return ret;
    }

    public String getEtime() {
        String ret = etime;
        if (!StringUtils.isEmpty(etime)) {
            ret =  DateFormatter.format(etime);
        }
        return ret;
    }

    /**
     * Runs two single-row aggregates filtered by userId. If a query yields no RowSet, those fields
     * keep the ReportStatsData defaults. The sum columns add up cnt, and the cnt columns count
     * matching rows.
     */
    private ReportStatsData queryUserStats() {
        final ReportStatsData data = new ReportStatsData();

        final Database dbTraffic = DaoUtil.getDbTraffic();

        RowSet r;

        r = dbTraffic.queryRowSet("select sum(cnt) block_sum, count(*) block_cnt from block where ctime >= ? and ctime < ? and user_id = ?",
        									new Object[]{stime, etime, userId});
        if (r != null) {
        	data.blockSum = r.getInt("block_sum");
        	data.blockCnt = r.getInt("block_cnt");
        	r.close();
        }
        
        r = dbTraffic.queryRowSet("select sum(cnt) req_sum, count(*) req_cnt, count(distinct domain_id) domain_cnt from log where ctime >= ? and ctime < ? and user_id = ?",
				new Object[]{stime, etime, userId});
		if (r != null) {
			data.reqSum = r.getInt("req_sum");
			data.reqCnt = r.getInt("req_cnt");
			data.domainCnt = r.getInt("domain_cnt");
			r.close();
		}

        dbTraffic.close();
        return data;
    }

    /**
     * Request and block figures are summed over the days. Domain, user and client-IP counts use
     * max, so they report the busiest single day rather than a total across days.
     */
    private ReportStatsData queryGlobalStats() {
        final ReportStatsData data = new ReportStatsData();

        final Database dbTraffic = DaoUtil.getDbTraffic();

        String sql = "select ";
        sql += "sum(req_sum) req_sum, sum(req_cnt) req_cnt";
        sql += ", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
        sql += ", max(domain_cnt) domain_cnt, max(user_cnt) user_cnt, max(clt_ip_cnt) clt_ip_cnt";
        sql += " from request_count_1d where ctime >= ? and ctime < ?";

        RowSet r = dbTraffic.queryRowSet(sql, new Object[]{stime, etime});
        if (r != null) {
            data.reqSum = r.getInt("req_sum");
            data.reqCnt = r.getInt("req_cnt");

            data.blockSum = r.getInt("block_sum");
            data.blockCnt = r.getInt("block_cnt");

            data.domainCnt = r.getInt("domain_cnt");
            data.userCnt = r.getInt("user_cnt");
            data.cltIpCnt = r.getInt("clt_ip_cnt");
            r.close();
        }

        dbTraffic.close();
        return data;
    }
    
    /**
     * The cache key includes userId, so a user report and the global report for the same week
     * never share an entry. Both a cache hit and a fresh query return the same object that the
     * cache holds.
     */
    public ReportStatsData getStats() {
        final String reportKey = userId + "_d7stats";
        final String kwHash = reportCache.makeKw(reportKey, stime, etime);
        
        ReportStatsData data = reportCache.getStats(kwHash);
        if (data != null) {
            return data;
        }
        
        if (userId > 0) {
            data = queryUserStats();
        } else {
            data = queryGlobalStats();
        }
        reportCache.addCache(kwHash, data);
        return data;
    }

    /**
     * Maps day of month (characters 6 to 8 of a yyyyMMdd date) to the US short weekday name, for
     * example "Mon". Seven consecutive days never repeat a day of month, so no key collides. The
     * LinkedHashMap keeps the days in date order.
     */
    private Map<String, String> buildWeekdayMap(final String inFmt, final String stime, final int unitSeconds, final int span) {
        final Map<String, String> dateTextMap = new LinkedHashMap<String, String>();

        final String[] dates = DateUtil.listDates(inFmt, stime, unitSeconds, span);
        for (final String date : dates) {
            final String dd = date.substring(6, 8);
            final String weekday = DateUtil.formatDate(inFmt, "EEE", date, Locale.US);
            
            dateTextMap.put(dd, weekday);
        }

        return dateTextMap;
    }

    /**
     * Gives every day of the window a "0" entry, so days with no rows still appear in the chart
     * with the same keys and order as buildWeekdayMap.
     */
    private Map<String, String> buildZeroValueMap(final String inFmt, final String stime, final int unitSeconds, final int span) {
        final Map<String, String> dateValueMap = new LinkedHashMap<String, String>();

        final String[] dates = DateUtil.listDates(inFmt, stime, unitSeconds, span);
        for (final String date : dates) {
            final String dd = date.substring(6, 8);
            
            dateValueMap.put(dd, "0");
        }

        return dateValueMap;
    }

    /**
     * Fills per-day totals for the user's requests and blocks. Each total replaces the zero entry
     * whose key equals the row's dd column, and the two maps are then emitted as JSON keyed by
     * weekday name.
     */
    private ReportChartData queryUserTrend() {
        final ReportChartData reportData = new ReportChartData();

        final Database dbTraffic = DaoUtil.getDbTraffic();

        String sql = "select dd, sum(cnt) cnt from log";
        sql += String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
        sql += " and user_id = " + userId;
        sql += " group by dd order by dd";

        RowSet r = dbTraffic.openRowSet(sql);
        final Map<String, String> dateTextMap = buildWeekdayMap("yyyyMMdd", stime, 86400, 7);
        final Map<String, String> logValueMap = buildZeroValueMap("yyyyMMdd", stime, 86400, 7);

        while (r.next()) {
            final String dd = r.getString("dd");
            final String cnt = r.getInt("cnt") + "";

            // Only rows whose dd matches a day in the window are kept, so a dd value outside those
            // seven keys is ignored.
            if (logValueMap.get(dd) != null) {
                logValueMap.put(dd, cnt);
            }
        }
        r.close();

        sql = "select dd, sum(cnt) cnt from block";
        sql += String.format(" where ctime >= '%s' and ctime < '%s'", stime, etime);
        sql += " and user_id = " + userId;
        sql += " group by dd order by dd";

        r = dbTraffic.openRowSet(sql);
        final Map<String, String> blockValueMap = buildZeroValueMap("yyyyMMdd", stime, 86400, 7);
        while (r.next()) {
            final String dd = r.getString("dd");
            final String cnt = r.getInt("cnt") + "";

            if (blockValueMap.get(dd) != null) {
                blockValueMap.put(dd, cnt);
            }
        }
        r.close();

        dbTraffic.close();

        final JsonBuilder logJson = new JsonBuilder();
        // Iterating the LinkedHashMap adds the days in date order, so the chart series runs from
        // the start day to the last day.
        for (Map.Entry<String, String> entry : logValueMap.entrySet()) {
            final String dd = entry.getKey();
            final String cnt = entry.getValue();
            
            final String weekday  = dateTextMap.get(dd);
            logJson.add(weekday, cnt);
        }
        
        
        final JsonBuilder blockJson = new JsonBuilder();
        for (Map.Entry<String, String> entry : blockValueMap.entrySet()) {
            final String dd = entry.getKey();
            final String cnt = entry.getValue();
            
            final String weekday  = dateTextMap.get(dd);
            blockJson.add(weekday, cnt);
        }
        
        reportData.chart1 = logJson.toString();
        reportData.chart2 = blockJson.toString();
        
        return reportData;
    }
    
    /**
     * The per-user path delegates to queryUserTrend. The global path reads request_count_1d, where
     * each row is one day keyed by its full ctime value.
     */
    public ReportChartData getRequestTrend() {
        final String reportKey = userId + "_d7trend";
        final String kwHash = reportCache.makeKw(reportKey, stime, etime);
        
        ReportChartData data = reportCache.getChart(kwHash);
        if (data != null) {
            return data;
        }
        
        if (userId > 0) {
            data = queryUserTrend();
            reportCache.addCache(kwHash, data);
            return data;
        }
        
        data = new ReportChartData();
        
        final Database dbTraffic = DaoUtil.getDbTraffic();
        String sql = String.format("select * from request_count_1d where ctime >= '%s' and ctime < '%s'", stime, etime);

        RowSet r = dbTraffic.openRowSet(sql);
        // Keyed by the ctime string; the lookups below use yyyyMMdd dates, so a ctime stored in
        // any other form never matches and shows as 0.
        final Map<String, String> reqValueMap = new HashMap<String, String>();
        final Map<String, String> blockValueMap = new HashMap<String, String>();

        while (r.next()) {
            final String ctime = r.getString("ctime");
            final String reqCnt = r.getString("req_sum");
            final String blockCnt = r.getString("block_sum");
            
            reqValueMap.put(ctime, reqCnt);
            blockValueMap.put(ctime, blockCnt);
        }
        r.close();
        dbTraffic.close();

        final JsonBuilder reqJson = new JsonBuilder();
        final JsonBuilder blockJson = new JsonBuilder();
        
        // Weekday name
        final Map<String, String> dateTextMap = buildWeekdayMap("yyyyMMdd", stime, 86400, 7);

        //--- For detecting the date of missing data
        final String[] dates = DateUtil.listDatesBetween("yyyyMMdd", stime, etime, 86400);
        // Walks every day from stime up to etime, so a day with no rollup row still gets an
        // explicit "0" in both series.
        for (final String date : dates) {
            final String dd = date.substring(6, 8);

            final String reqValue = reqValueMap.get(date);
            final String dateText = dateTextMap.get(dd);
            if (reqValue == null) {
                reqJson.add(dateText, "0");
            } else {
                reqJson.add(dateText, reqValue);
            }

            final String blockValue = blockValueMap.get(date);
            if (blockValue == null) {
                blockJson.add(dateText, "0");
            } else {
                blockJson.add(dateText, blockValue);
            }
        }
        
        data.chart1 = reqJson.toString();
        data.chart2 = blockJson.toString();
        reportCache.addCache(kwHash, data);
        return data;
    }

    public ReportChartData getDomainTop(final int limit) {
        return topReportDao.getDomainTop(limit);
    }

    public ReportChartData getCategoryTop(final int limit) {
        return topReportDao.getCategoryTop(limit);
    }

    public ReportChartData getUserTop(final int limit) {
        // A single-user report has no per-user or per-client-IP breakdown, so it returns empty
        // chart data without querying.
        if (userId > 0) {
            return new ReportChartData();
        }
        return topReportDao.getUserTop(limit);
    }

    public ReportChartData getCltIpTop(final int limit) {
        if (userId > 0) {
            return new ReportChartData();
        }
        return topReportDao.getCltIpTop(limit);
    }

    public List<String> getLogUserList() {
        return DaoUtil.getLogUserList();
    }
}
