/*
 * Lists and removes DHCP leases held in dhcp_ip_pool in the config database. Reads build each
 * DhcpLeasedIpData through mapRow. A delete first confirms the lease exists, then removes the row,
 * then calls SystemCommand.markChanged with "/DEL_LEASED_IP " followed by the lease's IP. When the
 * lookup or the delete fails, no command is sent.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DhcpLeasedIpData;
import app.dhcp.DhcpSetup;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.RowSet;

public class DhcpLeasedIpDao extends FirstDao {
    public int selectCount() {
        final Database db = DaoUtil.getDbConfig();
        int ret = db.queryInt("select count(*) from dhcp_ip_pool");
        db.close();
        return ret;
    }

    /**
     * Reads the current row of r into a new record; it does not advance the cursor.
     */
    protected DhcpLeasedIpData mapRow(RowSet r) {
        DhcpLeasedIpData data = new DhcpLeasedIpData();
        data.id = r.getInt("id");
        data.ip = r.getString("ip");
        data.ipNumeric = r.getLong("ip_numeric");
        data.mac = r.getString("mac");
        data.leaseTimestamp = r.getInt("lease_timestamp");
        data.expireTimestamp = r.getInt("expire_timestamp");
        data.hostname = r.getString("hostname");
        return data;
    }

    public List<DhcpLeasedIpData> selectList() {
        final Database db = DaoUtil.getDbConfig();

        List<DhcpLeasedIpData> ret = new ArrayList<DhcpLeasedIpData>();

        // Leases whose lease time plus a 300-second margin has not yet passed.
        String sql = "select * from dhcp_ip_pool";
        // For example, with leaseSeconds 3600 a lease stays listed until 3900 seconds after its
        // lease_timestamp. The rows come back ordered by numeric IP, so addresses sort numerically
        // rather than as text.
        sql += String.format(" where (lease_timestamp + %s + %s) >= %s", DhcpSetup.getInstance().leaseSeconds, 300, DateUtil.nowSeconds());
        sql += " order by ip_numeric";

        RowSet r = db.openRowSet(sql);
        while (r.next()) {
            ret.add(mapRow(r));
        }

        r.close();
        db.close();
        return ret;
    }
    
    /**
     * Returns null when no row has this id; otherwise the single matching row is mapped.
     */
    public DhcpLeasedIpData selectOne(final int id) {
        final Database db = DaoUtil.getDbConfig();

        DhcpLeasedIpData data = null;

        final String sql = "select * from dhcp_ip_pool where id = ?";
        RowSet r = db.queryRowSet(sql, new Object[]{id});
        if (r == null) {
        	db.close();
        	return null;
        }
        
        data = mapRow(r);

        r.close();
        db.close();
        return data;
    }

    public boolean delete(final int id) {
    	// The lookup rejects unknown ids and also supplies the IP needed for the release command
    	// after the row is gone.
    	final DhcpLeasedIpData data = selectOne(id);
    	if (data == null) {
        	AppLogger.error("DhcpLeasedDao.delete, No such data!");
        	return false;
    	}
    	
        final Database db = DaoUtil.getDbConfig();
        final boolean ok = db.updateThenClose("delete from dhcp_ip_pool where id = ?", new Object[]{id});
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }

        final String cmd = String.format("/DEL_LEASED_IP %s", data.ip);
        SystemCommand.markChanged(cmd);
        return true;
   }

    public boolean delete(final String ip, final String mac) {
        final Database db = DaoUtil.getDbConfig();
        // Both ip and mac must match, so a lease whose address has been reassigned to another MAC
        // is left in place: with no such row nothing is released and no command is sent.
        if (db.queryInt("select count(*) from dhcp_ip_pool where ip = ? and mac = ?", ip, mac) == 0) {
        	db.close();
        	AppLogger.error("DhcpLeasedDao.delete, No lease with this IP and MAC!");
        	return false;
        }
        // This runs on the same handle as the count query, and updateThenClose closes it
        // afterwards.
        final boolean ok = db.updateThenClose("delete from dhcp_ip_pool where ip = ? and mac = ?", new Object[]{ip, mac});
        if (!ok) {
        	AppLogger.error("DB error!");
        	return false;
        }

        // ConfigLoader's command carries the IP only; the row just deleted showed it leased to this MAC.
        final String cmd = String.format("/DEL_LEASED_IP %s", ip);
        SystemCommand.markChanged(cmd);
        return true;
    }
}
