/*
 * Reads and updates the global list switches kept in policy_globlist and counts entries in a
 * separate list database. selectOne maps the row that queryRowSet returns; update has no where
 * clause, so it rewrites every row of the table before calling changeNotifier with
 * "policy_globlist".
 */
package nxd.dao;

import nxd.data.PolicyGloblistData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class PolicyGloblistDao extends FirstDao {
	public PolicyGloblistData selectOne() {
		PolicyGloblistData pdata = new PolicyGloblistData();

		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet("select * from policy_globlist");
		pdata.adRemove = rs.str2bool("ad_remove");
		pdata.blockAds = rs.str2bool("block_ads");
		pdata.blockPhimal = rs.str2bool("block_phimal");
		pdata.blockPorn = rs.str2bool("block_porn");
		rs.close();
		db.close();

		return pdata;
	}

	public boolean update(PolicyGloblistData pdata) {
		Database db = DaoUtil.getDbConfig();
		String sql = "update policy_globlist set ad_remove = ?, block_ads = ?, block_phimal = ?, block_porn = ?";

		if (!db.updateThenClose(sql, StringUtils.boolToStr(pdata.adRemove), pdata.blockAds, StringUtils.boolToStr(pdata.blockPhimal), StringUtils.boolToStr(pdata.blockPorn))) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("policy_globlist");
		return true;
	}

	/**
	 * Uses the DaoUtil.getDbJahaslistMaster connection instead of the config database, and counts
	 * domain_jahas rows whose category text is '1', '39' or '41'.
	 */
	public int selectCount() {
		int count = 0;

		Database db = DaoUtil.getDbJahaslistMaster();
		String sql = "select count(*) from domain_jahas where category = '1' or category = '39' or category = '41'";

		count = db.queryInt(sql);
		db.close();
		return count;
	}
}
