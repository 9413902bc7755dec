/*
 * Maintains the DHCP allowed-MAC list in the config database. Each successful insert or delete
 * calls SystemCommand.markChanged("dhcp_allowed_mac"). A failed write logs "DB error!" and returns
 * false without marking anything. Inserts are sanitized and validated before any write.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DhcpAllowedMacData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class DhcpAllowedMacDao extends FirstDao {
    public int selectCount() {
        final Database db = DaoUtil.getDbConfig();
        int ret = db.queryInt("select count(*) from dhcp_allowed_mac");
        db.close();
        return ret;
    }
    
    /**
     * Newest entries come first because the list is ordered by id descending.
     */
    public List<DhcpAllowedMacData> selectList() {
        final Database db = DaoUtil.getDbConfig();

        List<DhcpAllowedMacData> ret = new ArrayList<DhcpAllowedMacData>();

        String sql = "select * from dhcp_allowed_mac";
        sql += " order by id desc";

        RowSet r = db.openRowSet(sql);

        while (r.next()) {
            DhcpAllowedMacData data = new DhcpAllowedMacData();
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
        final boolean ok = db.updateThenClose("delete from dhcp_allowed_mac where id = ?", new Object[]{id});
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }
        SystemCommand.markChanged("dhcp_allowed_mac");
        return true;
   }
    
    public boolean deleteAll() {
        final Database db = DaoUtil.getDbConfig();
        final boolean ok = db.updateThenClose("delete from dhcp_allowed_mac");
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }
        SystemCommand.markChanged("dhcp_allowed_mac");
        return true;
   }

    /**
     * Checks run in a fixed order: missing MAC, then format, then an existing duplicate. The first
     * failure logs and stops, so the duplicate lookup runs only for well-formed addresses.
     */
    private boolean validate(final DhcpAllowedMacData record) {
        if (StringUtils.isEmpty(record.mac)) {
        	AppLogger.error("DhcpAllowedMacDao.checkParam, MAC address missing!");
        	return false;
        }
        if (!ParamTest.isValidMac(record.mac)) {
        	AppLogger.error("DhcpAllowedMacDao.checkParam, Invalid MAC address!");
        	return false;
        }
        if (ParamTest.isDupDhcpAllowedMac(record.mac)) {
        	AppLogger.error("DhcpAllowedMacDao.checkParam, MAC already exists!");
        	return false;
        }
        return true;
    }

    public boolean insert(final DhcpAllowedMacData record) {
    	// Sanitizing first means validation and the stored row both see the cleaned MAC and
    	// description.
    	record.sanitize();
    	if (!validate(record)) return false;
    	
        final Database db = DaoUtil.getDbConfig();
        final boolean ok = db.updateThenClose("insert into dhcp_allowed_mac(mac, description) values(?, ?)",
                new Object[]{ record.mac, record.description });
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }
        SystemCommand.markChanged("dhcp_allowed_mac");
        return true;
    }
}
