/*
 * Reads and writes the RADIUS settings in the radius table. Unlike the policy tables, booleans
 * here are read with getBoolean and bound as Java booleans, with no text conversion. update
 * sanitizes first, writes every row because there is no where clause, and calls changeNotifier
 * with "radius" only on success.
 */
package nxd.dao;

import nxd.data.RadiusData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;

public class RadiusDao extends FirstDao {
	public RadiusData selectOne() {
		RadiusData radobj = new RadiusData();
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet("select * from radius");
		radobj.radiusAcctPort = rs.getInt("radius_acct_port");
		radobj.radiusSharedSecret = rs.getString("radius_shared_secret");
		radobj.radiusEnableLogout = rs.getBoolean("radius_enable_logout");
		radobj.useRadius = rs.getBoolean("use_radius");
		radobj.radiusLocalDomain = rs.getString("radius_local_domain");
		radobj.radiusGrpId = rs.getInt("radius_grp_id");
		radobj.radiusAddNew = rs.getBoolean("radius_add_new");
		rs.close();
		db.close();
		return radobj;
	}

	public boolean update(RadiusData radobj) {
		radobj.sanitize();
		Database db = DaoUtil.getDbConfig();
		String sql = "update radius set radius_acct_port = ?, radius_shared_secret = ?, radius_enable_logout = ?, use_radius = ?";
		sql += ", radius_local_domain = ?, radius_grp_id = ?, radius_add_new = ?";
		// Arguments follow the column order of the two set lines above, seven in all.
		if (!db.updateThenClose(sql, radobj.radiusAcctPort, radobj.radiusSharedSecret, radobj.radiusEnableLogout, radobj.useRadius
				, radobj.radiusLocalDomain, radobj.radiusGrpId, radobj.radiusAddNew)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("radius");
		return true;
	}
}
