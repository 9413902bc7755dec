/*
 * Builds dashboard report data for a time window held in stime and etime as yyyyMMddHHmm strings,
 * defaulting to the two hours before construction. Totals and a 5-minute trend come from the
 * traffic database; top domains and categories come from TopReportDao. Stats and trend results are
 * cached in ReportCache under a key built from the report name and the window, so repeated calls
 * for the same window skip the queries. Callers may reassign the public window fields before each
 * call.
 */
package nxd.dao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.DateFormatter;
import nxd.util.JsonBuilder;

/**
 * 보고서 생성용 데이터 핸들링 클래스입니다.
 */
public class H2ReportDao extends FirstDao {

	public String stime = "";
	public String etime = "";
	
	TopReportDao topReports = null;
	ReportCache reportCache = null;
	
	public H2ReportDao() {
		etime = DateUtil.now("yyyyMMddHHmm");
		// -3600 * 2 seconds is two hours, so a window ending at 14:30 starts at 12:30.
		stime = DateUtil.add("yyyyMMddHHmm", etime, -3600 * 2);
		// topReports gets the window strings at construction; getDomainTop and getCategoryTop hand
		// it the window again, so later assignments to stime or etime reach it.
		topReports = new TopReportDao(stime, etime, null, 0);
		reportCache = new ReportCache();
	}

	public String getStimeOld() {
		// A value already containing "/" is treated as formatted and returned unchanged; an empty
		// value is also returned as is.
		String s = this.stime;
		if (!StringUtils.isEmpty(this.stime) && !this.stime.contains("/")) {
			s = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", this.stime);
		}
		return s;
	}
	
	public String getEtimeOld() {
		String s = this.etime;
		if (!StringUtils.isEmpty(this.etime) && !this.etime.contains("/")) {
			s = DateUtil.convert("yyyyMMddHHmm", "MM/dd HH:mm", this.etime);
		}
		return s;
	}

	public String getStime() {
		String s = this.stime;
		if (!StringUtils.isEmpty(this.stime)) {
			s = DateFormatter.format(this.stime);
		}
		return s;
	}
	
	public String getEtime() {
		String s = this.etime;
		if (!StringUtils.isEmpty(this.etime)) {
			s = DateFormatter.format(this.etime);
		}
		return s;
	}

	private ReportStatsData loadStats() {
		ReportStatsData data = new ReportStatsData();

		String sql = "select ";
		sql += "sum(req_sum) req_sum, sum(req_cnt) req_cnt";
		sql += ", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
		
		Database dbTraffic = DaoUtil.getDbTraffic();
		// The 5-minute table uses an exclusive start and an inclusive end, while the log query
		// below uses an inclusive start and an exclusive end. Both share one traffic handle closed
		// at the end. A null row set leaves those fields at their defaults.
		RowSet rs = dbTraffic.queryRowSet(sql + " from request_count_5m where ctime > ? and ctime <= ?",
				new Object[] {this.stime, this.etime});
		
		if (rs != null) {
			data.reqSum = rs.getInt("req_sum");
			data.reqCnt = rs.getInt("req_cnt");
			data.blockSum = rs.getInt("block_sum");
			data.blockCnt = rs.getInt("block_cnt");
			rs.close();
		}

		sql = "select ";
		sql += "count(distinct domain_id) domain_cnt";
		sql += ", count(distinct user_id) user_cnt";
		sql += ", count(distinct clt_ip_id) clt_ip_cnt";

		rs = dbTraffic.queryRowSet(sql + " from log where "
				+ " ctime >= ? and ctime < ?", new Object[] { this.stime, this.etime });

		if (rs != null) {
			data.domainCnt = rs.getInt("domain_cnt");
			data.userCnt = rs.getInt("user_cnt");
			data.cltIpCnt = rs.getInt("clt_ip_cnt");
			rs.close();
		}
		
		dbTraffic.close();
		return data;
	}
	
	public ReportStatsData getStats() {
		// The key covers the window, so changing stime or etime misses the cache and loads fresh
		// data.
		String kw = reportCache.makeKw("h2stats", this.stime, this.etime);
		ReportStatsData cache = reportCache.getStats(kw);
		if (cache != null)
			return cache;
		cache = loadStats();
		reportCache.addCache(kw, cache);
		return cache;
	}

	public ReportChartData getRequestTrend() {
		String kw = reportCache.makeKw("h2trend", this.stime, this.etime);
		ReportChartData cache = reportCache.getChart(kw);
		if (cache != null)
			return cache;
		
		ReportChartData data = new ReportChartData();
		
		Database dbTraffic = DaoUtil.getDbTraffic();
		RowSet rows = dbTraffic.openRowSet(
				"select * from request_count_5m where ctime > ? and ctime <= ?",
				new Object[] { this.stime, this.etime });
		
		// Keyed by bucket ctime; values stay strings and go into the JSON as read.
		Map<String, String> reqSumByTime = new HashMap<String, String>();
		Map<String, String> blockSumByTime = new HashMap<String, String>();
		while(rows.next()) {
			String tm = rows.getString("ctime");
			String requests = rows.getString("req_sum");
			String blocks = rows.getString("block_sum");
			reqSumByTime.put(tm, requests);
			blockSumByTime.put(tm, blocks);
		}
		rows.close();
		dbTraffic.close();

		JsonBuilder trendSum = new JsonBuilder();
		JsonBuilder blockSum = new JsonBuilder();
		
		// The slots are the bucket keys QueryLog writes (the first minute of each five), stepping
		// backward from the bucket etime falls in to stime in 300-second (5-minute) steps. Sorting
		// puts them in ascending order for the chart.
		String last = this.etime.substring(0, 11) + (this.etime.charAt(11) < '5' ? "0" : "5");
		String[] slots = DateUtil.range("yyyyMMddHHmm", last, this.stime, -300);
		Arrays.sort(slots);
		for (String slot : slots) {
			// Characters 8 to 12 are HH and mm, so a slot ending in 1435 is labelled 14:35. A slot
			// with no row gets "0", giving the chart a point for every five minutes.
			String label = slot.substring(8, 10) + ":" + slot.substring(10, 12);
			String requests = reqSumByTime.get(slot);
			if (requests == null)
				trendSum.add(label, "0");
			else
				trendSum.add(label, requests);
			
			String blocks = blockSumByTime.get(slot);
			if(blocks == null)
				blockSum.add(label, "0");
			else
				blockSum.add(label, blocks);
		}

		data.chart1 = trendSum.toString();
		data.chart2 = blockSum.toString();
		
		reportCache.addCache(kw, data);
		return data;
	}

	public ReportChartData getDomainTop(int top) {
		topReports.stime = this.stime;
		topReports.etime = this.etime;
		return topReports.getDomainTop(top);
	}

	public ReportChartData getCategoryTop(int top) {
		topReports.stime = this.stime;
		topReports.etime = this.etime;
		return topReports.getCategoryTop(top);
	}
}
