/*
 * Bridges the DHCP settings form and the DhcpSetup singleton. selectOne copies the singleton into
 * a DhcpSetupData, joining the DNS and NTP lists with commas. update validates the data, copies it
 * back (splitting those lists), then saves and reloads the singleton. When the start IP, end IP or
 * pool size changed, update also removes pool rows outside the new range and rebuilds IpPool.
 * needToRestart and needToReinit compare incoming data against the singleton, so they only give a
 * meaningful answer before update overwrites it.
 */
package nxd.dao;

import admin.AppConfig;
import nxd.data.DhcpSetupData;
import app.dhcp.DhcpSetup;
import app.dhcp.IpPool;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

public class DhcpSetupDao extends FirstDao {
	// Page
	public DhcpSetupData selectOne() {
		DhcpSetupData data = new DhcpSetupData();
		DhcpSetup ds = DhcpSetup.getInstance();
		data.listenIp = ds.listenIp;
		data.startIp = ds.startIp;
		data.endIp = ds.endIp;
		data.subnetMask = ds.subnetMask;
		data.gatewayIp = ds.gatewayIp;
		data.dnsIp = StringUtils.join(ds.dnsIps, ",");
		data.defaultDomain = ds.defaultDomain;
		data.leaseSeconds = ds.leaseSeconds;
		data.ntpIp = StringUtils.join(ds.ntpIps, ",");
		data.tftpServer = ds.tftpServer;
		data.bootFile = ds.bootFile;
		data.wpadUrl = ds.wpadUrl;
		data.maxPoolSize = ds.maxPoolSize;
		data.runDhcp = ds.runDhcp;
		data.preventConflict = ds.preventConflict;
		return data;
	}
	
	/**
	 * True when the listen IP, runDhcp or preventConflict differ from the values currently held.
	 */
	public boolean needToRestart(DhcpSetupData data) {
		// Sanitizes first so the comparison uses the same values that update would store.
		data.sanitize();
		DhcpSetup ds = DhcpSetup.getInstance();
		return (
				!ds.listenIp.equals(data.listenIp) || 
				ds.runDhcp != data.runDhcp ||
				ds.preventConflict != data.preventConflict
				);
	}
	
	public boolean needToReinit(DhcpSetupData data) {
		data.sanitize();
		DhcpSetup ds = DhcpSetup.getInstance();
		return (
				!ds.startIp.equals(data.startIp) || 
				!ds.endIp.equals(data.endIp) || 
				ds.maxPoolSize != data.maxPoolSize);
	}
	
	private boolean checkParams(DhcpSetupData data) {
		// The listen, start, end, mask and gateway addresses are mandatory; the TFTP server is
		// checked only when given.
		if(!InputValidator.isValidIp(data.listenIp)) {
			logger.error("DhcpSetupDao.checkParam, Invalid listen IP.");
			return false;
		}
		if(!InputValidator.isValidIp(data.startIp)) {
			logger.error("DhcpSetupDao.checkParam, Invalid start IP.");
			return false;
		}
		if(!InputValidator.isValidIp(data.endIp)) {
			logger.error("DhcpSetupDao.checkParam, Invalid end IP.");
			return false;
		}
		if(!InputValidator.isValidIp(data.subnetMask)) {
			logger.error("DhcpSetupDao.checkParam, Invalid subnet mask.");
			return false;
		}
		if(!InputValidator.isValidIp(data.gatewayIp)) {
			logger.error("DhcpSetupDao.checkParam, Invalid gateway IP.");
			return false;
		}
		if(StringUtils.isNotEmpty(data.tftpServer)) {
			if(!InputValidator.isValidIp(data.tftpServer)) {
				logger.error("DhcpSetupDao.checkParam, Invalid TFTP server IP.");
				return false;
			}
		}
		
		// Subnet and range problems are only logged
		try {
			// Any exception from the subnet checks is caught and logged below, so it cannot stop
			// the update either.
			if(!InputValidator.isSameSubnet(data.startIp, data.endIp, data.subnetMask)) {
				logger.error("DhcpSetupDao.checkParam, Start and end IPs must be in the same subnet defined by subnetMask.");
			}
			if(!InputValidator.isSameSubnet(data.gatewayIp, data.startIp, data.subnetMask)) {
				logger.error("DhcpSetupDao.checkParam, Gateway IP must be in the same subnet as the start IP.");
			}
		}catch(Exception e) {
			logger.error("DhcpSetupDao.checkParam, " + e.toString());
		}
		
		if(InputValidator.ipToLong(data.startIp) > InputValidator.ipToLong(data.endIp)) {
			logger.error("DhcpSetupDao.checkParam, startIp must not be greater than endIp.");
		}
		
		return true;
	}
	
	public boolean update(DhcpSetupData data) {
		data.sanitize();
		if(!checkParams(data)) return false;
		
		// Decided before the singleton is overwritten; once the copy below runs, needToReinit
		// would compare data with itself and always return false.
		boolean toInit = false;
		if(this.needToReinit(data)) {
			toInit = true;
		}
		
		DhcpSetup ds = DhcpSetup.getInstance();
		ds.listenIp = data.listenIp;
		ds.startIp = data.startIp;
		ds.endIp = data.endIp;
		ds.subnetMask = data.subnetMask;
		ds.gatewayIp = data.gatewayIp;
		ds.dnsIps = data.dnsIp.split(",");
		ds.defaultDomain = data.defaultDomain;
		ds.leaseSeconds = data.leaseSeconds;
		ds.ntpIps = data.ntpIp.split(",");
		ds.tftpServer = data.tftpServer;
		ds.bootFile = data.bootFile;
		ds.wpadUrl = data.wpadUrl;
		ds.maxPoolSize = data.maxPoolSize;
		ds.runDhcp = data.runDhcp;
		ds.preventConflict = data.preventConflict;
		
		// Loading right after saving makes the singleton hold what was stored, not just what was
		// assigned.
		ds.save();
		ds.load();
		logger.info("DhcpSetupDao.update, " + ds.toString());
		
		if(toInit) { // Delete out-of-range entries and reload the pool
			logger.info("DhcpSetupDao.update, We initialize IpPool again.");
			
			// Rows outside the new range are removed before reloadPool, so the rebuilt pool does
			// not pick them up. try-with-resources closes the connection even if the delete
			// throws. A slave's table is the master's, so a slave leaves it alone as saveDb does.
			if(!AppConfig.getInstance().isSlave) {
				try(Database db = DaoUtil.getDbConfig()) {
					db.update("delete from dhcp_ip_pool where ip_numeric < ? or ip_numeric > ?", 
							new Object[]{ds.startIpNumeric, ds.endIpNumeric});
				}
			}
			
			// Rebuilt after the delete, so the new pool reflects only the rows that remain.
			IpPool pool = IpPool.getInstance();
			pool.reloadPool();
		}
		
		return true;
	}
}
