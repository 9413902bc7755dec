/*
 * Reads and updates the common_bypass settings row, storing its two flags as strings via str2bool
 * and bool2str.
 */
package nxd.dao;

import nxd.data.CommonBypassData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class CommonBypassDao extends FirstDao {

	public CommonBypassData selectOne() {
		final Database db = DaoUtil.getDbConfig();
		// The row set is read without next(), taking values from the row queryRowSet positions on.
		final RowSet rs = db.queryRowSet(
				"select * from common_bypass");
		final CommonBypassData data = new CommonBypassData();
		data.bypassAuth = rs.str2bool("bypass_auth");
		data.bypassFilter = rs.str2bool("bypass_filter");
		data.domain = rs.getString("domain");
		rs.close();
		db.close();
		return data;
	}

	public boolean update(final CommonBypassData data) {
		data.sanitize();
		// No where clause is used, so every row of common_bypass is updated.
		final String sql = "update common_bypass set bypass_auth = ?, bypass_filter = ?, domain = ?";
		if (!DaoUtil.getDbConfig().updateThenClose(sql,
				new Object[] { StringUtils.bool2str(data.bypassAuth), StringUtils.bool2str(data.bypassFilter), data.domain })) {
			logger.error("DB error!");
			return false;
		}
		// Called only after a successful update.
		reclassifyService.b("common_bypass");
		return true;
	}

}
