/*
 * Counts and pages DHCP log rows from the traffic database, filtered by time, MAC, source IP,
 * hostname and lease IP. The public fields hold raw filter input. initSearch turns that input into
 * keywords on the inherited searchOption. buildWhere renders those keywords as SQL, and
 * selectCount and selectList both call it, so the count and the page use the same filter.
 * initSearch returns early once searchOption holds anything, so the keywords are added only on the
 * first call per instance.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import app.dhcp.DhcpLogData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.DateFormatter;

public class DhcpLogDao extends FirstDao {
	public String stime = "";
	public String etime = "";
	public String mac = "";
	public String srcIp = "";
	public String hostname = "";
	public String leaseIp = "";
	
	/**
	 * Gives stime in display form. An empty value, or one that already contains a slash, is
	 * returned unchanged, so this works both before and after initSearch has rewritten the field
	 * to digits.
	 */
	public String getStime() {
		String s = this.stime;
		if(StringUtils.isEmpty(this.stime) || this.stime.contains("/")) {
			return s;
		}
		s = DateFormatter.toDisplayFormat(this.stime);
		return s;
	}
	
	public String getEtime() {
		String s = this.etime;
		if(StringUtils.isEmpty(this.etime) || this.etime.contains("/")) {
			return s;
		}
		s = DateFormatter.toDisplayFormat(this.etime);
		return s;
	}
	
	/**
	 * Rewrites stime and etime in place to digit-only strings. Later calls to getStime and
	 * getEtime therefore reformat the stored value rather than echo the user's input.
	 */
	public void initSearch() {
		if(searchOption.size() > 0) return;
		
		stime = DateFormatter.normalize(stime);
		etime = DateFormatter.normalize(etime);
		// Every non-digit is removed, leaving the same compact digit form that the yyyyMMddHHmm
		// fallback below produces.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		// Default to the last 24 hours
		if(StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) {
			// Both bounds are reset even if only one was empty, so a lone start or end time is
			// discarded.
			stime = DateUtil.getNowWithOffset("yyyyMMddHHmm", -86400);
			etime = DateUtil.getNow("yyyyMMddHHmm");
		}
		searchOption.addKw("ctime", stime, 6);
		searchOption.addKw("ctime", etime, 8);
		
		if(!StringUtils.isEmpty(mac)) {
			searchOption.addKw("mac", mac, 2);
		}
		// An IP that fails validation is dropped from the filter silently; the search still runs
		// without it.
		if(!StringUtils.isEmpty(srcIp) && InputValidator.isValidIp(srcIp)) {
			searchOption.addKw("src_ip", srcIp, 1);
		}
		if(!StringUtils.isEmpty(hostname)) {
			searchOption.addKw("hostname", hostname, 2);
		}
		if(!StringUtils.isEmpty(leaseIp) && InputValidator.isValidIp(leaseIp)) {
			searchOption.addKw("lease_ip", leaseIp, 1);
		}
	}
	
	private String buildWhere() {
		initSearch(); 
		// An empty fragment means no keywords were added, so the caller gets an unfiltered query.
		String s = searchOption.toSql(11);
		if(StringUtils.isEmpty(s)) return "";
		return " where " + s;
	}
	
	// Log
	public int selectCount() {
		String where = buildWhere();
		Database db = DaoUtil.getDbTraffic();
		int count = db.queryInt("select count(*) from dhcp" + where);
		db.close();
		return count;
	}
	
	public List<DhcpLogData> selectList() {
		String where = buildWhere();
		// Converts limit and page into the row offset used by the limit clause below.
		int start = StringUtils.getOffset(limit, page);
		List<DhcpLogData> list = new ArrayList<>();
		Database db = DaoUtil.getDbTraffic();
		String sql = "select * from dhcp" + where;
		// Sorting by id descending puts the newest entries on the first page.
		sql += String.format(" order by id desc limit %s, %s", start, limit);
		RowSet rs = db.openRowSet(sql);
		while(rs.next()) {
			DhcpLogData data = new DhcpLogData();
			data.ctime = rs.getString("ctime");
			data.type = rs.getInt("type");
			data.mac = rs.getString("mac");
			data.srcIp = rs.getString("src_ip");
			data.hostname = rs.getString("hostname");
			data.leaseIp = rs.getString("lease_ip");
			data.count = rs.getInt("cnt");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
}
