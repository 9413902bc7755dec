/*
 * Keeps a fixed range of addresses as LeasedIp entries: in a list scanned round-robin for a free
 * one, and in two maps for lookup by IP and by MAC. Every method takes the pool's lock, so the
 * list, both maps and the cursor change together. The constructor fills the range with released
 * entries. nextAvailable hands out the next entry that is expired and not in IpFilter; add merges
 * a lease into the entry for its IP, and register replaces that entry.
 */
package app.dhcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import admin.AppConfig;
import nxd.filter.IpFilter;

import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
class IpLeasePool
{
    private Logger logger = null;
    private AppConfig appConfig = null;

    private final List<LeasedIp> leases = new ArrayList<>();                      // 리스트. 인덱스번호를 활용하기 위함
    private final Map<String,LeasedIp> ipToLease = new HashMap<>();               // 검색용. ip -> leased
    private final Map<String,LeasedIp> macToLease = new HashMap<>();              // 검색용. mac -> leased
    /**
     * Index where the next scan starts. It can equal the list size after the last entry is handed
     * out, and findExpired's second loop then covers the whole list from 0.
     */
    private int cursor = 0;
    private IpFilter ipFilter = null;

    public IpLeasePool(String beginIp, String endIp, int maxCnt)
    {
        logger = LoggerFactory.getLogger(getClass());
        appConfig = AppConfig.getInstance();
        ipFilter = IpFilter.getInstance();

        int addCnt = fillList(beginIp, endIp, maxCnt);
        logger.info("AvaxIpList.AvaxIpList, addCnt by fillList = {}.", addCnt);
    }


    /**
     * For a known IP the existing object is updated in place, so the list and both maps keep
     * pointing at one entry. A MAC key that pointed at it before stays in macToLease.
     */
    public synchronized void add(LeasedIp leasedIp)
    {
        LeasedIp leased = ipToLease.get(leasedIp.ip);

        if( leased != null) {               // 여기서 같다는 것은 IP주소가 같다는 것이다.
            logger.debug("AvaxIpList.add, Updating existing lease for IP {}", leasedIp.ip);
            leased.copyFrom(leasedIp);
            if( StringUtils.isNotEmpty(leasedIp.mac)) {
                macToLease.put(leasedIp.mac, leased);
            }
            return;
        }

        // 동일 IP가 없을 때만 새로 추가
        leases.add(leasedIp);
        ipToLease.put(leasedIp.ip, leasedIp);

        if( StringUtils.isNotEmpty(leasedIp.mac)) {
            macToLease.put(leasedIp.mac, leasedIp);
        }
    }

    private synchronized int fillList(String beginIp, String endIp, int maxCnt)
    {
        long bi = InputValidator.ipToLong(beginIp);
        long ei = InputValidator.ipToLong(endIp);
        int i;

        long ipNum = bi;

        for(i=0; i<maxCnt && ipNum <= ei; i++, ipNum++) {
            String ip = InputValidator.longToIp(ipNum);
            LeasedIp leasedIp = new LeasedIp(ip, "");
            leasedIp.release();
            add(leasedIp);
        }

        return i;
    }


    /**
     * Scans from startIdx to the end, then from 0 up to startIdx, so each index is checked once;
     * addresses in IpFilter are skipped even when expired.
     */
    private synchronized int findExpired(int startIdx)
    {
        for (int i = startIdx; i < leases.size(); i++) {
            LeasedIp leased = leases.get(i);
            if (leased.isExpired() && !ipFilter.contains(leased.ip)){
                return i;
            }
        }

        for (int i = 0; i < startIdx; i++) {
            LeasedIp leased = leases.get(i);
            if (leased.isExpired() && !ipFilter.contains(leased.ip) ) {
                return i;
            }
        }

        return -1;
    }

    /**
     * With 4 entries, cursor 2 and only index 0 free, the scan wraps, returns entry 0 and leaves
     * cursor at 1. The entry is not marked taken here. With none free, the cursor resets to 0 and
     * null is returned.
     */
    public synchronized LeasedIp nextAvailable()
    {
        int nextIdx = findExpired(cursor);
        if(nextIdx == -1) {
            logger.warn("No expired IP available!");
            cursor = 0;
            return null;
        }

        cursor = nextIdx;

        return leases.get(cursor++);
    }

    /**
     * Overwrites both map entries, and the list entry of the IP, so a new object for a listed IP
     * (a reserved IP's lease) is the one the round-robin scan sees. An empty MAC is stored as a
     * key here, unlike in add().
     */
    public synchronized void register(LeasedIp leasedIp)
    {
        int idx = leases.indexOf(ipToLease.get(leasedIp.ip));
        if (idx != -1) {
            leases.set(idx, leasedIp);
        }
        ipToLease.put(leasedIp.ip, leasedIp);
        macToLease.put(leasedIp.mac, leasedIp);
    }

    public synchronized LeasedIp findByMac(String mac)
    {
        return macToLease.get(mac);
    }

    public synchronized LeasedIp findByIp(String ip)
    {
        return ipToLease.get(ip);
    }

    public synchronized boolean containsMac(String mac)
    {
        return macToLease.containsKey(mac);
    }

    public synchronized boolean containsIp(String ip)
    {
        return ipToLease.containsKey(ip);
    }


    /**
     * Sizes are always logged. Up to 30 entries of the list and of each map are dumped only when
     * dumpEnabled, and the map entries shown follow HashMap iteration order.
     */
    public synchronized void printInfo()
    {
        logger.info("AvaxList.printInfo(), leasedList.size() = {}, ip2leased.size() = {}, mac2leased.size() = {}, curIdx = {}."
            , leases.size(), ipToLease.size(), macToLease.size(), cursor);

        if(appConfig.dumpEnabled == false ) {
            return;
        }

        logger.debug("");
        logger.debug("[leasedList]");
        for(int i=0; i<leases.size() && i < 30; i++) {
            LeasedIp leasedIp = leases.get(i);
            logger.debug("  [{}] {}", i, leasedIp.toString());
        }
        logger.debug("");


        logger.debug("[ip2leased]");
        int cnt = 0;
        for (Map.Entry<String, LeasedIp> entry : ipToLease.entrySet()) {
            logger.debug("  {} -> {}" , entry.getKey(), entry.getValue().mac);
            cnt++;
            if(cnt >= 30) {
                break;
            }
        }
        logger.debug("");


        logger.debug("[mac2leased]");
        cnt = 0;
        for(Map.Entry<String, LeasedIp> entry : macToLease.entrySet()) {
            logger.debug("  {} -> {}", entry.getKey(), entry.getValue().ip);
            cnt++;
            if(cnt >= 30) {
                break;
            }
        }
        logger.debug("");

    }

}
