/*
 * Pages through dynamic_domain rows in the config database, filtered by a keyword matched against
 * both domain and ip. addKw registers that keyword only while searchOption is empty. selectCount
 * and selectList both build their filter through buildWhere, so they match the same rows, and with
 * no keyword they cover the whole table.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DynamicDomainData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class DynamicDomainDao extends FirstDao {
	private String buildWhere() {
		String s = searchOption.toSql(12);
		if(StringUtils.isEmpty(s)) return "";
		return " where " + s;
	}
	
	/**
	 * A keyword is added only while searchOption is empty, so repeated calls do not stack filters.
	 */
	public void addKw(String kw) {
		if(searchOption.size() > 0) return;
		
		searchOption.addKw("domain", kw, 2);
		searchOption.addKw("ip", kw, 2);
	}
	
	// Page
	public int selectCount() {
		String where = buildWhere();

		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from dynamic_domain" + where);
		db.close();
		return count;
	}
	
	public List<DynamicDomainData> selectList() {
		String where = buildWhere();
		int start = StringUtils.getOffset(limit, page);
		List<DynamicDomainData> list = new ArrayList<>();
		String sql = "select * from dynamic_domain" + where;
		// Ordered by domain, so the pages follow name order; start comes from getOffset using
		// limit and page.
		sql += String.format(" order by domain limit %s, %s", start, limit);
		
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.openRowSet(sql);
		while(rs.next()) {
			DynamicDomainData data = new DynamicDomainData();
			data.id = rs.getInt("id");
			data.domain = rs.getString("domain");
			data.ip = rs.getString("ip");
			data.mtime = rs.getString("mtime");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
}
