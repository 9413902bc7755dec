package nxd.dao;

import nxd.data.CxlogonData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;

public class CxlogonDao extends FirstDao {

  /**
   * The database and row set are closed by try-with-resources, even when a read throws.
   */
  public CxlogonData selectOne() {
    var x = new CxlogonData();
    var query = "select * from cxlogon";
    try (Database db = DaoUtil.getDbConfig();
            RowSet rs = db.queryRowSet(query)) {
      x.cxlogonGrpId = rs.getInt("cxlogon_grp_id");
      x.cxlogonAddNew = rs.getBoolean("cxlogon_add_new");
    }
    return x;
  }

  /**
   * Sanitizes before writing, but there is no validate step here. A failed write returns false
   * without notifying listeners.
   */
  public boolean update(CxlogonData x) {
    x.sanitize();
    var query = "update cxlogon set cxlogon_grp_id = ?, cxlogon_add_new = ?";
    Object[] params = new Object[]{x.cxlogonGrpId, x.cxlogonAddNew};
    if (! DaoUtil.getDbConfig().updateThenClose(query, params)) {
      logger.error("DB error!");
      return false;
    }
    changeNotifier.notifyChange("cxlogon");
    return true;
  }

}
