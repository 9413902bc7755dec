package admin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.dns.handler.DnsRequest;

import dbutil.lib.DateUtil;
import dbutil.lib.StringUtils;

/**
 * The server's runtime statistics: start time, uptime, the
 * last config poll, and counters since start fed by the DNS workers and the DHCP server, read by
 * the status and usage reports. Times are epoch seconds.
 */
public class ServerStats {
    /**
     * The instance is created on first use, under the class lock in getInstance().
     */
    private static ServerStats instance = null;

    /** getErrorCount() counts the forwarding errors of the current window of this many seconds. */
    private static final int ERROR_WINDOW = 60;

    private final int startTime;
    private volatile int lastLoad = 0;

    private final AtomicLong requestCount = new AtomicLong();
    private final AtomicLong blockCount = new AtomicLong();
    private final AtomicLong appLogCount = new AtomicLong();
    private final AtomicLong proxyLogCount = new AtomicLong();
    private final AtomicLong dhcpCount = new AtomicLong();

    /**
     * These sets only grow: each holds every distinct domain, user or IP seen since start.
     */
    private final Set<String> domains = ConcurrentHashMap.newKeySet();
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Set<String> ips = ConcurrentHashMap.newKeySet();

    private final AtomicInteger errorCount = new AtomicInteger();
    /**
     * It is 0 at start, so the first roll always opens a window at the current time.
     */
    private volatile int errorWindowStart = 0;

    private ServerStats() {
        startTime = DateUtil.now();
    }

    public static synchronized ServerStats getInstance() {
        if (instance == null) {
            instance = new ServerStats();
        }

        return instance;
    }

    /** ConfigLoader's poll, every time it runs. */
    public void onUpdate(int now) {
        lastLoad = now;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getUptime() {
        return DateUtil.now() - startTime;
    }

    public int getLastLoad() {
        return lastLoad;
    }

    /** One answered DNS query that is logged (not bypassLog). */
    public void recordRequest(DnsRequest request) {
        requestCount.incrementAndGet();

        if (request.blocked) {
            blockCount.incrementAndGet();
        }

        if (StringUtils.isNotEmpty(request.domain)) {
            domains.add(request.domain);
        }

        if (request.user != null && StringUtils.isNotEmpty(request.user.username)) {
            users.add(request.user.username);
        }

        if (StringUtils.isNotEmpty(request.clientIp)) {
            ips.add(request.clientIp);
        }
    }

    /** An applog signal from an agent. */
    public void recordAppLog() {
        appLogCount.incrementAndGet();
    }

    /** A proxylog signal from an agent. */
    public void recordProxyLog() {
        proxyLogCount.incrementAndGet();
    }

    /** A DHCP DISCOVER or REQUEST handled. */
    public void recordDhcp() {
        dhcpCount.incrementAndGet();
    }

    /** A failed upstream forward. */
    public void recordError() {
        // The window is rolled first, so an error after a quiet minute starts a fresh count
        // instead of adding to an old one.
        rollErrorWindow();
        errorCount.incrementAndGet();
    }

    /** Forwarding errors in the current window. */
    public int getErrorCount() {
        rollErrorWindow();
        return errorCount.get();
    }

    /**
     * This is synchronized so two threads at a window edge cannot both reset. The increment in
     * recordError runs after the lock is released.
     */
    private synchronized void rollErrorWindow() {
        int now = DateUtil.now();

        // Windows are fixed, not sliding. A window opened at 1000 counts errors up to 1059, and
        // the first call at 1060 or later resets the count to 0 and opens a window there.
        if (now - errorWindowStart >= ERROR_WINDOW) {
            errorWindowStart = now;
            errorCount.set(0);
        }
    }

    public long getRequestCount() {
        return requestCount.get();
    }

    public long getBlockCount() {
        return blockCount.get();
    }

    public int getDomainCount() {
        return domains.size();
    }

    public int getUserCount() {
        return users.size();
    }

    public int getIpCount() {
        return ips.size();
    }

    /** Client hosts seen: the distinct client IPs. */
    public int getHostCount() {
        return getIpCount();
    }

    public long getTcCount() {
        return appLogCount.get();
    }

    public long getNxrCount() {
        return proxyLogCount.get();
    }

    public long getDhcpCount() {
        return dhcpCount.get();
    }

    public int getDhcCount() {
        // The count is narrowed to int; it equals getDhcpCount() only while that stays within the
        // int range.
        return (int) getDhcpCount();
    }
}
