/*
 * Reads and writes the vxlogon settings: a logon domain, a logoff domain and an on/off flag.
 * update sanitizes the data, validates both domains, writes them and sends "vxlogon" to the
 * reclassify service.
 */
package nxd.dao;

import nxd.data.VxlogonData;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;

public class VxlogonDao extends FirstDao {

  private boolean checkDomains(VxlogonData data) {
    // The logon domain is checked first; the logoff domain is checked only when the logon domain
    // is valid.
    if (!InputValidator.isValidDomain(data.logonDomain)) {
      logger.error("NDcP, Invalid logon domain!");
      return false;
    }
    if (InputValidator.isValidDomain(data.logoffDomain)) {
      return true;
    } else {
      logger.error("NDcP, Invalid logoff domain!");
      return false;
    }
  }

  public VxlogonData selectOne() {
    VxlogonData data = new VxlogonData();
    Database dbConfig = DaoUtil.getDbConfig();
    // Reads the first row of the table.
    RowSet rs = dbConfig.queryRowSet("select * from vxlogon");
    data.logonDomain = rs.getString("logon_domain");
    data.logoffDomain = rs.getString("logoff_domain");
    data.useVxlogon = rs.getBoolean("use_vxlogon");
    rs.close();
    dbConfig.close();
    return data;
  }

  public boolean update(VxlogonData data) {
    data.sanitize();
    if (!checkDomains(data)) {
      return false;
    }
    String sql = "update vxlogon set";
    // The statement has no where clause, so every row of vxlogon gets the same values.
    sql += " logon_domain = ?, logoff_domain = ?, use_vxlogon = ?";
    Object[] vars = {data.logonDomain, data.logoffDomain,
                     data.useVxlogon};
    Database dbConfig = DaoUtil.getDbConfig();
    if (!dbConfig.updateThenClose(sql, vars)) {
      logger.error("DB error!");
      return false;
    }
    reclassifyService.send("vxlogon");
    return true;
  }
}
