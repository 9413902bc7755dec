/*
 * Hands out DHCP addresses from an in-memory pool that covers DhcpSetup's start to end range, and
 * also writes each lease to the dhcp_ip_pool table so leases outlast a restart. The single
 * instance builds the pool from the current settings and fills it with unexpired rows. reloadPool
 * is the only place a pool is created, so a changed range is picked up there. getUnleasedIp
 * prefers a reserved address for the MAC, then that MAC's unexpired lease, and then the pool's
 * next available entry. Every lease change goes through addLeasedIp, which updates the pool,
 * merges the row and periodically purges expired rows.
 */
package app.dhcp;

import admin.DbPool;
import nxd.filter.IpFilter;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpPool {

    private static IpPool instance = null;
    private Logger logger = null;
    private DhcpSetup setup = null;

    /**
     * Counts addLeasedIp calls over the instance's lifetime and is never reset. With
     * CLEANUP_INTERVAL 1000, the purge runs on the 1000th, 2000th and later multiples.
     */
    private int leasesSinceCleanup = 0;
    private final int CLEANUP_INTERVAL = 1000;
    private IpLeasePool pool = null;
    private IpFilter ipFilter = null;
    private boolean initialized = false;

    public static synchronized IpPool getInstance() {
        if (instance == null) {
            instance = new IpPool();
        }
        return instance;
    }

    private IpPool() {
        logger = LoggerFactory.getLogger(this.getClass());
        setup = DhcpSetup.getInstance();
        ipFilter = IpFilter.getInstance();
        if (!initialized) {
            reloadPool();
            initialized = true;
        }
    }

    /**
     * Synchronized and replaces the whole pool, so leases that are only in memory are dropped and
     * only table rows come back. Rows outside the current range are skipped.
     */
    public final synchronized void reloadPool() {
        pool = new IpLeasePool(setup.startIp, setup.endIp, setup.maxPoolSize);
        dbIpPoolLoad();
    }

    private void dbIpPoolLoad() {
        // Loads only rows whose expiry is not yet past, compared against DateUtil.now() in the
        // same units as the stored timestamps.
        String sql = String.format("select * from dhcp_ip_pool")
                + String.format(" where expire_timestamp >= %s",
                DateUtil.now());
        try (Database conn = DbPool.getInstance().getConnection();
             RowSet rs = conn.query(sql)) {
            while (rs.next()) {
                String ip = rs.getString("ip");
                String mac = rs.getString("mac");
                String hostname = rs.getString("hostname");
                int leaseTimestamp = rs.getInt("lease_timestamp");
                int expireTimestamp = rs.getInt("expire_timestamp");
                if (!setup.isInRange(ip)) {
                    logger.info("IpPool.dbIpPoolLoad, IP is not in the range, ip = {}, startIp = {}, endIp = {}.",
                            ip, setup.startIp, setup.endIp);
                } else {
                    LeasedIp leasedIp = new LeasedIp(ip, mac);
                    leasedIp.setTimestamps(leaseTimestamp, expireTimestamp);
                    leasedIp.setHostname(hostname);
                    pool.add(leasedIp);
                }
            }
        } catch (Exception ex) {
            logger.error("IpPool.dbIpPoolLoad, " + ex.toString());
        }
    }

    /**
     * Keyed on ip, so each address has one row and a new MAC or new times overwrite it. ip_numeric
     * is stored with the address.
     */
    private void dbIpPoolMerge(LeasedIp leasedIp) {
        String sql = String.format("merge into dhcp_ip_pool(ip, ip_numeric, mac, hostname, lease_timestamp, expire_timestamp)")
                + String.format(" key(ip)");

        sql += " values(?, ?, ?, ?, ?, ?)";

        try (Database conn = DbPool.getInstance().getConnection()) {
            conn.update(sql,
                    leasedIp.ip,
                    InputValidator.ipToLong(leasedIp.ip),
                    leasedIp.mac,
                    leasedIp.hostname,
                    leasedIp.leaseTimestamp,
                    leasedIp.expireTimestamp);
        } catch (Exception ex) {
            logger.error("IpPool.dbIpPoolMerge, " + ex.toString());
        }
    }

    /**
     * Removes only rows whose expiry has passed.
     */
    public void dbIpDeleteExpired() {
        String sql = String.format("delete from dhcp_ip_pool")
                + String.format(" where expire_timestamp < %s",
                DateUtil.now());
        try (Database conn = DbPool.getInstance().getConnection()) {
            conn.execute(sql);
        } catch (Exception ex) {
            logger.error("IpPool.dbIpDeleteExpired, " + ex.toString());
        }
    }

    /**
     * containsIp decides between adding a new entry and registering over a known one. The table
     * row is merged in both cases.
     */
    private void addLeasedIp(LeasedIp leasedIp) {
        if (!pool.containsIp(leasedIp.ip)) {
            pool.add(leasedIp);
        } else {
            pool.register(leasedIp);
        }
        logger.debug("IpPool.addLeasedIp, " + leasedIp.toString());
        dbIpPoolMerge(leasedIp);

        leasesSinceCleanup++;
        if (leasesSinceCleanup % CLEANUP_INTERVAL == 0) {
            dbIpDeleteExpired();
        }

        pool.printInfo();
    }

    /**
     * Ignores reserved addresses outside the range. Otherwise it starts a fresh lease for the MAC
     * and records it like any other lease.
     */
    private void dealReservedIp(String reservedIp, String mac, String hostname) {
        if (!setup.isInRange(reservedIp)) {
            logger.info("IpPool.dealReservedIp, IP is not in the range, ip = {}, startIp = {}, endIp = {}.",
                    reservedIp, setup.startIp, setup.endIp);
            return;
        }
        LeasedIp leasedIp = new LeasedIp(reservedIp, mac);
        leasedIp.refreshLease();
        leasedIp.setHostname(hostname);
        addLeasedIp(leasedIp);
    }

    /**
     * Returns the leased address, or an empty string when the pool has nothing available. A
     * reserved address outside the range is not used, and the normal search runs instead.
     */
    public String getUnleasedIp(String mac, String hostname) {
        String reservedIp = ipFilter.findReservedIp(mac);
        if (InputValidator.isValidIp(reservedIp) && setup.isInRange(reservedIp)) {
            dealReservedIp(reservedIp, mac, hostname);
            logger.info("IpPool.getUnleasedIp, Found a reserved IP = {}, MAC = {}, hostname = {}.",
                    reservedIp, mac, hostname);
            return reservedIp;
        }

        logger.debug("IpPool.getUnleasedIp, Trying to find an unleased IP.");
        pool.printInfo();

        // Whether we have an existing lease by the MAC.
        LeasedIp existingLease = pool.findByMac(mac);
        // Only an unexpired lease is renewed. A released lease counts as expired, so the device
        // goes through nextAvailable instead.
        if (existingLease != null && existingLease.mac.equals(mac) && !existingLease.isExpired()) {
            // Renew the existing lease and return it.
            logger.info("IpPool.getUnleasedIp, Found an existing lease by MAC. We renew it, " + existingLease);
            existingLease.refreshLease();
            existingLease.setHostname(hostname);
            addLeasedIp(existingLease);
            return existingLease.ip;
        } else {
            // Add a new lease for this new device.
            LeasedIp newLease = pool.nextAvailable();
            if (newLease == null) {
                logger.info("IpPool.getUnleasedIp, No expired IP available.");
                return "";
            }

            newLease.mac = mac;
            newLease.refreshLease();
            newLease.setHostname(hostname);
            addLeasedIp(newLease);
            logger.info("IpPool.getUnleasedIp, New Leased IP = " + newLease.toString());
            return newLease.ip;
        }
    }

    /**
     * Keeps the entry and only moves its expiry a year back, so it counts as expired. The row is
     * updated through addLeasedIp and is removed by a later dbIpDeleteExpired.
     */
    public void delLeasedIp(String releaseIp) {
        LeasedIp releasedIp = pool.findByIp(releaseIp);
        if (releasedIp == null) {
            logger.info("IpPool.delLeasedIp, No such IP.");
            return;
        }
        releasedIp.release();
        logger.info("IpPool.delLeasedIp, Released IP = {}.", releasedIp.toString());
        addLeasedIp(releasedIp); // Merge into the DB.
    }

    public LeasedIp findLeasedIp(String ip){
        return pool.findByIp(ip);
    }

}
