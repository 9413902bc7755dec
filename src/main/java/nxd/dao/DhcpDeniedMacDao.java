/*
 * Keeps the DHCP denied-MAC list in the config database, with the same flow as the allowed list
 * but its own table and change key. Every successful insert or delete calls
 * SystemCommand.markChanged("dhcp_denied_mac"). Failed writes log and return false. Inserts pass
 * through sanitize and then validate before the row is written.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DhcpDeniedMacData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class DhcpDeniedMacDao extends FirstDao {
    public int selectCount() {
        final Database db = DaoUtil.getDbConfig();
        int ret = db.queryInt("select count(*) from dhcp_denied_mac");
        db.close();
        return ret;
    }

    /**
     * Rows are returned newest first, ordered by id descending.
     */
    public List<DhcpDeniedMacData> selectList() {
        final Database db = DaoUtil.getDbConfig();

        List<DhcpDeniedMacData> ret = new ArrayList<DhcpDeniedMacData>();

        String sql = "select * from dhcp_denied_mac";
        sql += " order by id desc";

        RowSet r = db.openRowSet(sql);

        while (r.next()) {
            DhcpDeniedMacData data = new DhcpDeniedMacData();
            data.id = r.getInt("id");
            data.mac = r.getString("mac");
            data.description = r.getString("description");
            
            ret.add(data);
        }

        r.close();
        db.close();
        return ret;
    }
    
    public boolean delete(final int id) {
        final Database db = DaoUtil.getDbConfig();
        final boolean ok = db.updateThenClose("delete from dhcp_denied_mac where id = ?", new Object[]{id});
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }
        SystemCommand.markChanged("dhcp_denied_mac");
        return true;
   }
    
    /**
     * Clears the whole table in one statement and signals a single change for it.
     */
    public boolean deleteAll() {
        final Database db = DaoUtil.getDbConfig();
        final boolean ok = db.updateThenClose("delete from dhcp_denied_mac");
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }
        SystemCommand.markChanged("dhcp_denied_mac");
        return true;
   }

    /**
     * Rejects an empty MAC, then a malformed one, then one already on the denied list, logging the
     * reason for whichever check fails first.
     */
    private boolean validate(final DhcpDeniedMacData record) {
        if (StringUtils.isEmpty(record.mac)) {
        	AppLogger.error("DhcpDeniedMacDao.checkParam, MAC address missing!");
        	return false;
        }
        if (!ParamTest.isValidMac(record.mac)) {
        	AppLogger.error("DhcpDeniedMacDao.checkParam, Invalid MAC address!");
        	return false;
        }
        if (ParamTest.isDupDhcpDeniedMac(record.mac)) {
        	AppLogger.error("DhcpDeniedMacDao.checkParam, MAC already exists!");
        	return false;
        }
        return true;
    }
    
    public boolean insert(final DhcpDeniedMacData record) {
    	// Cleaning the record before validating keeps the duplicate check and the insert working
    	// on the same value.
    	record.sanitize();
    	if (!validate(record)) return false;

        final Database db = DaoUtil.getDbConfig();
        final boolean ok = db.updateThenClose("insert into dhcp_denied_mac(mac, description) values(?, ?)",
                new Object[]{ record.mac, record.description });
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }
        SystemCommand.markChanged("dhcp_denied_mac");
        return true;
    }
}
