/*
 * Reads and writes the cxlogon settings (group id and add-new flag) in the config database, and
 * raises a "cxlogon" change notification after a successful write.
 */
package nxd.dao;

import nxd.data.CxlogonData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;

public class CxlogonDao extends FirstDao {

  public CxlogonData selectOne() {
    var data = new CxlogonData();
    var query = "select * from cxlogon";
    try (Database db = DaoUtil.getDbConfig();
            RowSet rs = db.queryRowSet(query)) {
      data.cxlogonGrpId = rs.getInt("cxlogon_grp_id");
      data.cxlogonAddNew = rs.getBoolean("cxlogon_add_new");
    }
    return data;
  }

  public boolean update(CxlogonData data) {
    data.sanitize();
    // With no where clause, every row of cxlogon gets these values.
    var query = "update cxlogon set cxlogon_grp_id = ?, cxlogon_add_new = ?";
    Object[] params = new Object[]{data.cxlogonGrpId, data.cxlogonAddNew};
    if (! DaoUtil.getDbConfig().updateThenClose(query, params)) {
      logger.error("DB error!");
      return false;
    }
    changeNotifier.notifyChange("cxlogon");
    return true;
  }

}
