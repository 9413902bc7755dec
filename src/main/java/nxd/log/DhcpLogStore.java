package nxd.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbPool;
import app.dhcp.DhcpLogData;
import app.dns.handler.DnsRequest;
import app.dns.handler.ReasonCatalog;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DHCP log: DhcpServer adds a record per answered message, and this thread writes them into
 * the traffic DB table dhcp (read by DhcpLogDao) every few seconds. Records equal by type, MAC,
 * source and hostname (DhcpLogData.equals) within one period make one row whose cnt counts them
 * and whose lease_ip is the latest offered; ctime is the minute of the write, yyyyMMddHHmm.
 * <p>
 * The request handlers log here too: requests go to QueryLog; the agents' signals (ping, start,
 * stop, switch, ipupdate) become rows of table signal (read by SignalDao), written with the DHCP
 * rows; an agent's application and proxy logs carry the blocked name in the labels before
 * applog.signal.vendor.example or proxylog.signal.vendor.example and become blocked requests of
 * their own (reasons 121 and 122).
 */
public class DhcpLogStore extends Thread {

    private static final long FLUSH_INTERVAL_MS = 5000;
    private static final String INSERT_SQL =
            "insert into dhcp(ctime, type, mac, src_ip, hostname, lease_ip, cnt) values(?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_SIGNAL_SQL = "insert into signal(ctime, user, clt_ip, domain) values(?, ?, ?, ?)";
    private static final String APPLOG_SUFFIX = "applog.signal.vendor.example";
    private static final String PROXYLOG_SUFFIX = "proxylog.signal.vendor.example";

    private static DhcpLogStore instance = null;

    private Logger logger = null;
    /**
     * Keyed and valued by the same record, so add() can find the first one and fold later equal
     * ones into it. Insertion order is kept, so rows are written in arrival order.
     */
    private Map<DhcpLogData, DhcpLogData> pending = new LinkedHashMap<>();
    /** Signal rows waiting: ctime, user, clt_ip, domain. */
    private List<Object[]> pendingSignals = new ArrayList<>();

    private DhcpLogStore() {
        setName("DhcpLogStore");
        setDaemon(true);
        logger = LoggerFactory.getLogger(getClass());
    }

    public static synchronized DhcpLogStore getInstance() {
        if (instance == null) {
            instance = new DhcpLogStore();
        }
        return instance;
    }

    public synchronized void add(DhcpLogData data) {
        // Mutating the kept record is only sound while count and leaseIp stay out of
        // DhcpLogData.equals and hashCode, or the map would lose it.
        DhcpLogData seen = pending.get(data);
        if (seen == null) {
            pending.put(data, data);
            return;
        }
        // Equal records add up their counts, and the row keeps the lease of the last one, e.g. 1 +
        // 1 + 1 → cnt 3.
        seen.count += data.count;
        seen.leaseIp = data.leaseIp;
    }

    public void logRequest(DnsRequest r) {
        QueryLog.getInstance().logRequest(r);
    }

    /**
     * SignalDao looks the signals up as "ping.signal.example" … "ipupdate.signal.example", so the
     * row keeps the signal's first label under that name.
     */
    public synchronized void logSignal(DnsRequest r) {
        // Only the first label is kept, e.g. "ping.x.y" → "ping". A name without a dot is kept
        // whole.
        String signal = r.domain.contains(".") ? r.domain.substring(0, r.domain.indexOf('.')) : r.domain;
        // A signal's ctime is the minute it arrives, while a DHCP row's ctime is the minute of the
        // write.
        pendingSignals.add(new Object[] { DateUtil.now("yyyyMMddHHmm"), r.getUserName(), r.clientIp,
                signal + ".signal.example" });
    }

    public void logAppLog(DnsRequest r) {
        logRequest(toAgentRequest(r, APPLOG_SUFFIX, ReasonCatalog.BLOCKED_APPLICATION));
    }

    public DnsRequest toProxyRequest(DnsRequest r) {
        return toAgentRequest(r, PROXYLOG_SUFFIX, ReasonCatalog.BLOCKED_BY_PROXY);
    }

    /** A blocked request for the name an agent reports before suffix, from the agent's client and user. */
    private static DnsRequest toAgentRequest(DnsRequest r, String suffix, int reasonId) {
        DnsRequest x = new DnsRequest();
        // Example: "example.com.applog.signal.vendor.example" → "example.com." → "example.com". A
        // name without the suffix is kept as it is, less a trailing dot.
        String name = r.domain.endsWith(suffix) ? r.domain.substring(0, r.domain.length() - suffix.length()) : r.domain;
        x.domain = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        x.clientIp = r.clientIp;
        x.qtype = r.qtype;
        x.user = r.user;
        x.policy = r.policy;
        x.blocked = true;
        x.rcode = reasonId;
        x.reason = ReasonCatalog.describe(reasonId);
        return x;
    }

    @Override
    public void run() {
        logger.info("DhcpLogStore.run, Started.");

        while (true) {
            // The sleep comes first, so the first write happens one period after start.
            StringUtils.sleep(FLUSH_INTERVAL_MS);
            flush();
        }
    }

    private void flush() {
        Map<DhcpLogData, DhcpLogData> batch;
        List<Object[]> signals;
        // Both queues are swapped out under the lock, so add() and logSignal() never wait on the
        // DB. Records added during the write go into the next batch.
        synchronized (this) {
            if (pending.isEmpty() && pendingSignals.isEmpty()) {
                return;
            }
            batch = pending;
            pending = new LinkedHashMap<>();
            signals = pendingSignals;
            pendingSignals = new ArrayList<>();
        }

        String ctime = DateUtil.now("yyyyMMddHHmm");
        try (Database db = DbPool.getInstance().getTrafficDb()) {
            for (DhcpLogData d : batch.values()) {
                db.update(INSERT_SQL, ctime, d.type, d.mac, d.srcIp, d.hostname, d.leaseIp, d.count);
            }
            for (Object[] signal : signals) {
                db.update(INSERT_SIGNAL_SQL, signal);
            }
        } catch (Exception ex) {
            logger.error("DhcpLogStore.flush, " + ex.toString());
        }
        // Counts DHCP rows only, and is logged after a failed write too.
        logger.debug("DhcpLogStore.flush, {} rows written.", batch.size());
    }
}
