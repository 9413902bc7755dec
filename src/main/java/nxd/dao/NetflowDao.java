/*
 * Searches netflow records in the traffic database by time range, user, client IP, addresses,
 * ports and protocol, either as single flows or as per-user size totals. Callers set the public
 * filter fields, then call selectCount or selectList. Both build SQL through whereClause, which
 * calls initSearch to fill searchOption on first use and reduce stime and etime to yyyyMMddHHmm
 * digits. userSumFlag switches both methods to grouped queries over the same filtered base SQL.
 * The getters turn stored times back into display strings.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbPool;
import nxd.data.NetflowData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.DateFormatter;

public class NetflowDao extends FirstDao {

	public String stime = "";
	public String etime = "";
	public String user = "";
	public String cltIp = "";
	public String srcIp = "";
	public String dstIp = "";
	public int srcPort = 0;
	public int dstPort = 0;
	public int protocol = 0;
	public boolean userSumFlag = false;

	/**
	 * Digits-only times are reformatted from yyyyMMddHHmm to yyyy/MM/dd HH:mm; values already
	 * containing "/" pass through.
	 */
	public String getStimeOld() {
		String stimeNew = stime;
		if (!StringUtils.isEmpty(stime) && !stime.contains("/")) {
			stimeNew = DateUtil
					.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", stime);
		}
		return stimeNew;
	}

	public String getEtimeOld() {
		String etimeNew = etime;
		if (!StringUtils.isEmpty(etime) && !etime.contains("/")) {
			etimeNew = DateUtil
					.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", etime);
		}
		return etimeNew;
	}

	/**
	 * Same test as getStimeOld, but formatting is left to DateFormatter.toDisplay.
	 */
	public String getStime() {
		String stimeNew = stime;
		if (!StringUtils.isEmpty(stime) && !stime.contains("/")) {
			stimeNew = DateFormatter.toDisplay(stime);
		}
		return stimeNew;
	}

	public String getEtime() {
		String etimeNew = etime;
		if (!StringUtils.isEmpty(etime) && !etime.contains("/")) {
			etimeNew = DateFormatter.toDisplay(etime);
		}
		return etimeNew;
	}

	public void initSearch() {
		// Runs once per DAO, because the ctime criteria are always added on the first run; count
		// and list therefore share the same filter and times.
		if (searchOption.size() > 0) {
			return;
		}
		stime = DateFormatter.normalize(stime);
		etime = DateFormatter.normalize(etime);

		// After normalize, every non-digit is stripped so the times compare as yyyyMMddHHmm
		// strings against ctime.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		// If either bound is missing, both are replaced by the window from 7200 seconds ago to
		// now, the last two hours.
		if (StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) {
			// Last 2 hour
			stime = DateUtil.formatOffset("yyyyMMddHHmm", -7200);
			etime = DateUtil.formatNow("yyyyMMddHHmm");
		}

		// The range excludes the start value and includes the end value.
		searchOption.addKw("ctime", stime, SearchOption.GT);
		searchOption.addKw("ctime", etime, SearchOption.LE);

		if (!StringUtils.isEmpty(user)) {
			searchOption.addKw("netflow.user", user, SearchOption.LIKE);
		}
		if (!StringUtils.isEmpty(cltIp)) {
			searchOption.addKw("clt_ip", cltIp, SearchOption.LIKE);
		}
		// An invalid IP adds no filter; a valid one is compared in the long form that src_ip and
		// dst_ip hold.
		if (!StringUtils.isEmpty(srcIp) && InputValidator.isValidIp(srcIp)) {
			searchOption.addKw("src_ip",
					InputValidator.ipToLong(srcIp));
		}
		if (!StringUtils.isEmpty(dstIp) && InputValidator.isValidIp(dstIp)) {
			searchOption.addKw("dst_ip",
					InputValidator.ipToLong(dstIp));
		}
		if (srcPort > 0) {
			searchOption.addKw("src_port", srcPort);
		}
		if (dstPort > 0) {
			searchOption.addKw("dst_port", dstPort);
		}
		// 1000 is the "All" entry of getProtoMap, so, like zero or a negative value, it adds no
		// protocol filter.
		if (protocol > 0 && protocol != 1000) {
			searchOption.addKw("protocol", protocol);
		}
	}

	public Map<String, String> getProtoMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("1000", "All");
		map.put("6", "TCP");
		map.put("17", "UDP");
		return map;
	}

	/**
	 * Criteria are appended with " and ", so the SQL from DbPool must already carry its own where
	 * condition.
	 */
	private String whereClause() {
		initSearch();
		String criteria = searchOption.toSql(SearchOption.AND);
		if (StringUtils.isEmpty(criteria)) {
			return "";
		} else {
			return " and " + criteria;
		}
	}

	private String baseSql() {
		return DbPool.netflowSelectSql() + whereClause();
	}

	private String countBaseSql() {
		return DbPool.netflowCountSql() + whereClause();
	}

	public int selectCount() {
		String sql = countBaseSql();
		// With userSumFlag, the count is of distinct users in the filtered rows, matching the
		// grouping in selectUserSum.
		if (userSumFlag) {
			sql = "select count(distinct t.user) from (" + baseSql()
					+ ") t";
		}
		Database db = DaoUtil.getDbTraffic();
		int count = db.queryInt(sql);
		db.close();
		return count;
	}

	private List<NetflowData> selectUserSum() {
		int iOffset = StringUtils.getOffset(limit, page);
		List<NetflowData> list = new ArrayList<NetflowData>();
		Database db = DaoUtil.getDbTraffic();
		String sql = "select t.user as user, sum(size) as size" + " from ("
				+ baseSql() + ") t";
		sql += " group by t.user";
		// Users are ranked by total size, largest first, and paged like the flow list.
		sql += String.format(" order by sum(size) desc limit %s, %s", iOffset,
				limit);
		RowSet row = db.openRowSet(sql);
		while (row.next()) {
			NetflowData data = new NetflowData();
			// A grouped row has no single time, so each one is stamped with the search end time.
			data.ctime = etime;
			data.user = row.getString("user");
			data.size = row.getLong("size");
			list.add(data);
		}
		row.close();
		db.close();
		return list;
	}

	public List<NetflowData> selectList() {
		if (userSumFlag) {
			return selectUserSum();
		}
		int iOffset = StringUtils.getOffset(limit, page);
		List<NetflowData> list = new ArrayList<NetflowData>();
		Database db = DaoUtil.getDbTraffic();

		String sql = baseSql();
		sql += String.format(" order by id desc limit %s, %s", iOffset, limit);
		RowSet row = db.openRowSet(sql);
		while (row.next()) {
			NetflowData data = new NetflowData();
			data.ctime = row.getString("ctime");
			data.cltIp = row.getString("clt_ip");
			data.user = row.getString("user");
			// Addresses are stored as longs and converted back to dotted form.
			data.srcIp = InputValidator.longToIp(row.getLong("src_ip"));
			data.dstIp = InputValidator.longToIp(row.getLong("dst_ip"));
			data.srcPort = row.getInt("src_port");
			data.dstPort = row.getInt("dst_port");
			data.size = row.getLong("size");
			data.protocol = row.getInt("protocol");
			list.add(data);
		}
		row.close();
		db.close();
		return list;
	}
}
