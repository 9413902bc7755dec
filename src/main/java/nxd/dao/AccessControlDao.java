/*
 * Reads and writes the access_control table's three host lists. selectOne turns commas into spaces
 * for display, and update writes all three lists to every row of the table, then reports the
 * change.
 */
package nxd.dao;

import nxd.data.AccessControlData;
import dbutil.lib.RowSet;
import dbutil.lib.Database;

public class AccessControlDao extends FirstDao {

    public AccessControlData selectOne() {
        String sql = "select * from access_control";
        AccessControlData host = new AccessControlData();

        // Any exception, such as a null column making replaceAll fail, is swallowed. Fields set
        // before it keep their values, and the rest keep AccessControlData's defaults.
        try (Database db = DaoUtil.getDbConfig(); RowSet rs = db.queryRowSet(sql)) {
            host.dnsAllowed = rs.getString("dns_allowed").replaceAll(",", " ");
            host.dnsBlocked = rs.getString("dns_blocked").replaceAll(",", " ");
            host.bypassAll = rs.getString("bypass_all").replaceAll(",", " ");
        } catch (Exception e) {
        }

        return host;
    }

    public boolean update(AccessControlData data) {
        data.sanitize();

        Database db = DaoUtil.getDbConfig();
        String sql = "update access_control set dns_allowed = ?, dns_blocked = ?, bypass_all = ?";
        if (!db.updateThenClose(sql, new Object[]{data.dnsAllowed, data.dnsBlocked, data.bypassAll})) {
            logger.error("DB error!");
            return false;
        }

        // Change listeners are told only after a successful write.
        changeNotifier.tableChanged("access_control");
        return true;
    }
}
