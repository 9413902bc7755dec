/*
 * Holds the nxproxy settings in policy_nxproxy: selectOne maps the row that queryRowSet returns,
 * and update and newAutoSwitchDomain write it back. Neither write has a where clause, so each
 * rewrites every row. Both call changeNotifier with "policy_nxproxy" after a successful write.
 */
package nxd.dao;

import nxd.data.PolicyNxProxyData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.policy.AutoSwitchConfig;

public class PolicyNxProxyDao extends FirstDao {
	public PolicyNxProxyData selectOne() {
		PolicyNxProxyData pdata = new PolicyNxProxyData();

		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet("select * from policy_nxproxy");

		// Boolean columns are text read with str2bool and written back with boolToStr in update.
		pdata.enableFilter = rs.str2bool("enable_filter");
		pdata.localDns = rs.getString("local_dns");
		pdata.localDomain = rs.getString("local_domain");
		pdata.autoSwitchDomain = rs.getString("auto_switch_domain");
		pdata.useAutoSwitch = rs.str2bool("use_auto_switch");
		pdata.enableAndroid = rs.str2bool("enable_android");
		pdata.bypassedPackages = rs.getString("bypassed_packages");

		rs.close();
		db.close();

		return pdata;
	}

	public boolean update(PolicyNxProxyData pdata) {
		// sanitize runs before the values are bound, so the stored strings are the sanitized ones.
		pdata.sanitize();

		Database db = DaoUtil.getDbConfig(); 
		String sql = "update policy_nxproxy set enable_filter = ?";
		sql += ", local_dns = ?, local_domain = ?, auto_switch_domain = ?, use_auto_switch = ?";
		sql += ", enable_android = ?, bypassed_packages = ?";

		if (!db.updateThenClose(sql, StringUtils.boolToStr(pdata.enableFilter), pdata.localDns, pdata.localDomain, pdata.autoSwitchDomain, StringUtils.boolToStr(pdata.useAutoSwitch) 
				, StringUtils.boolToStr(pdata.enableAndroid), pdata.bypassedPackages
				)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("policy_nxproxy");
		return true;
	}
	
	/**
	 * Changes only auto_switch_domain, to a value from AutoSwitchConfig.generateLocalDomain, and
	 * sends the same notice as update so listeners reload it.
	 */
	public boolean newAutoSwitchDomain() {
		Database db = DaoUtil.getDbConfig();
		if (!db.updateThenClose("update policy_nxproxy set auto_switch_domain = ?", AutoSwitchConfig.generateLocalDomain())) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("policy_nxproxy");
		return true;
	}
}
