/*
 * Reads and replaces the single template held in mobile_config, and can reset it from
 * mobile-config.tpl in the template directory. update sanitizes the template and refuses it if it
 * is over 10000 characters. It then writes it with an update that has no where clause and sends
 * "mobile_config" to the daemon. selectOne decodes the stored text after reading it.
 */
package nxd.dao;

import admin.AppPaths;
import nxd.data.MobileConfigData;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;

public class MobileConfigDao extends FirstDao {
	
	public boolean restoreDefault() {
		logger.info("MobileConfigDao.restoreDefault, Restore default for mobile config.");
		
		MobileConfigData data = new MobileConfigData();
		data.template = FileUtil.readFile(AppPaths.templateDir + "/mobile-config.tpl");
        // Goes through update, so the default template gets the same sanitize, size check and
        // daemon notification.
        return update(data);
	}

	public MobileConfigData selectOne() {
		Database db = DaoUtil.getDbConfig();
		String sql = "select * from mobile_config";
		// No where clause: the row set from queryRowSet supplies the template.
		RowSet row = db.queryRowSet(sql);
		MobileConfigData cfg = new MobileConfigData();
		cfg.template = row.getString("template");
		row.close();
		db.close();
		cfg.decode();
		return cfg;
	}

	private boolean checkParam(final MobileConfigData cfg) {
		// Checked after sanitize; a template longer than 10000 characters is refused.
		if (cfg.template.length() > 10000) {
			logger.error("MobileConfig.checkParam, mobile config size too big!");
			return false;
		}
		return true;
	}

	public boolean update(final MobileConfigData cfg) {
		cfg.sanitize();
		if (!checkParam(cfg)) {
			return false;
		}
		// try-with-resources closes the connection before the daemon is notified.
		try (Database db = DaoUtil.getDbConfig();) {
			String sql = "update mobile_config set template = ?";
			boolean ok = db.update(sql, new Object[] { cfg.template });
			if (!ok) {
				logger.error("DB error!");
				return false;
			}
		}
		daemon.sendCommand("mobile_config");
		return true;
	}
}
