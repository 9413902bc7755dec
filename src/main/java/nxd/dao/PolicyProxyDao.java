/*
 * Reads and writes the proxy settings in policy_proxy. Boolean columns are text, read with
 * str2bool and written with boolToStr. update sanitizes first, rewrites every row because its
 * statement has no where clause, and calls changeNotifier with "policy_proxy" only on success.
 */
package nxd.dao;

import nxd.data.PolicyProxyData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class PolicyProxyDao extends FirstDao {
	public PolicyProxyData selectOne() {
		PolicyProxyData pdata = new PolicyProxyData();

		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet("select * from policy_proxy");
		pdata.enableProxy = rs.str2bool("enable_proxy");
		pdata.blockHttps = rs.str2bool("block_https");
		pdata.blockIpHost = rs.str2bool("block_ip_host");
		pdata.blockOtherBrowser = rs.str2bool("block_other_browser");
		pdata.blockedKeyword = rs.getString("blocked_keyword");
		pdata.ieProxyBypass = rs.getString("ie_proxy_bypass");
		// cacheTtl is the only numeric column here and is bound as an int in update.
		pdata.cacheTtl = rs.getInt("cache_ttl");
		rs.close();
		db.close();

		return pdata;
	}

	public boolean update(PolicyProxyData pdata) {
		pdata.sanitize();

		Database db = DaoUtil.getDbConfig();
		// Parameter order below must follow this column order, with cache_ttl last.
		String sql = "update policy_proxy set enable_proxy = ?, block_https = ?";
		sql += ", block_ip_host = ?, block_other_browser = ?, blocked_keyword = ?, ie_proxy_bypass = ?, cache_ttl = ?";

		if (!db.updateThenClose(sql, StringUtils.boolToStr(pdata.enableProxy), StringUtils.boolToStr(pdata.blockHttps), StringUtils.boolToStr(pdata.blockIpHost), StringUtils.boolToStr(pdata.blockOtherBrowser), pdata.blockedKeyword, pdata.ieProxyBypass, pdata.cacheTtl)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("policy_proxy");
		return true;
	}
}
