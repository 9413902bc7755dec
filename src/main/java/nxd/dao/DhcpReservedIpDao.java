/*
 * Manages the DHCP reserved-IP table in the config database: counting, listing, fetching one row,
 * deleting and inserting. Reads go through mapRow. insert sanitizes the data and validates it
 * through checkParams before writing. Both insert and delete ask SystemCommand to reload
 * dhcp_reserved_ip only after the database change succeeds.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.DhcpReservedIpData;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class DhcpReservedIpDao extends FirstDao {
	// Reserved IP
	public int selectCount() {
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from dhcp_reserved_ip");
		db.close();
		return count;
	}
	
	/**
	 * Maps the current row of rs; selectList and selectOne both use it, so a new column needs
	 * adding only here.
	 */
	protected DhcpReservedIpData mapRow(RowSet rs) {
		DhcpReservedIpData data = new DhcpReservedIpData();
		data.id = rs.getInt("id");
		data.ip = rs.getString("ip");
		data.mac = rs.getString("mac");
		data.description = rs.getString("description");
		return data;
	}

	public List<DhcpReservedIpData> selectList() {
		Database db = DaoUtil.getDbConfig();
		List<DhcpReservedIpData> list = new ArrayList<>();
		RowSet rs = db.openRowSet("select * from dhcp_reserved_ip order by id desc");
		while(rs.next()) {
			DhcpReservedIpData data = mapRow(rs);
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
	
	/**
	 * Returns null when queryRowSet gives no row set, closing the connection on that path as well.
	 */
	public DhcpReservedIpData selectOne(int id) {
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet("select * from dhcp_reserved_ip where id = " + id);
		if(rs == null) {
			db.close();
			return null;
		}
		DhcpReservedIpData data = mapRow(rs);
		
		rs.close();
		db.close();
		return data;
	}
	
	/**
	 * Looks the row up first, so an unknown id logs an error and returns false instead of running
	 * a delete that matches nothing.
	 */
	public boolean delete(int id) {
		DhcpReservedIpData data = selectOne(id);
		if(data == null) {
			logger.error("DhcpReservedDao.delete, No such data!");
			return false;
		}
		
		Database db = DaoUtil.getDbConfig();
		if(!db.updateThenClose("delete from dhcp_reserved_ip where id = ?", new Object[]{id})) {
			logger.error("DB error!");
			return false;
		}
		
		// Runs only after a successful delete, so a failed delete leaves the running service
		// unchanged.
		SystemCommand.reloadTable("dhcp_reserved_ip");
		return true;
	}
	
	// Create
	private boolean checkParams(DhcpReservedIpData data) {
		// Checks run in order: presence, then format, then duplicate and range. The
		// database-backed checks therefore only see non-empty, well-formed values, and the first
		// failure logs and returns false.
		if(StringUtils.isEmpty(data.ip)) {
			logger.error("DhcpReservedIpDao.checkParam, IP address missing!");
			return false;
		}
		if(StringUtils.isEmpty(data.mac)) {
			logger.error("DhcpReservedIpDao.checkParam, MAC address missing!");
			return false;
		}
		if(!InputValidator.isValidIp(data.ip)) {
			logger.error("DhcpReservedIpDao.checkParam, Invalid IP!");
			return false;
		}
		if(!ParamTest.isValidMac(data.mac)) {
			logger.error("DhcpReservedIpDao.checkParam, Invalid MAC address!");
			return false;
		}
		if(ParamTest.isDupDhcpReservedIp(data.ip, data.mac)) {
			logger.error("DhcpReservedIpDao.checkParam, IP or MAC already exists!");
			return false;
		}
		if(ParamTest.isDhcpReservedIpOutOfRange(data.ip)) {
			logger.error("IpPool.addReservedIp, IP is out of range.");
			return false;
		}
		return true;
	}
	
	public boolean insert(DhcpReservedIpData data) {
		// Sanitizing before checkParams means the values that are validated are the same values
		// that get stored.
		data.sanitize();
		if(!checkParams(data)) return false;
		
		Database db = DaoUtil.getDbConfig();
		String sql = "insert into dhcp_reserved_ip(ip, mac, description) values(?, ?, ?)";
		if(!db.updateThenClose(sql, new Object[]{data.ip, data.mac, data.description})) {
			logger.error("DB error!");
			return false;
		}
		
		// Reload follows only a successful insert; validation or database failure returns before
		// this line.
		SystemCommand.reloadTable("dhcp_reserved_ip");
		return true;
	}
}
