package nxd.log;

import java.util.LinkedHashMap;
import java.util.Map;

import admin.DbPool;
import app.dhcp.DhcpLogData;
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
 */
public class DhcpLogStore extends Thread {

    private static final long FLUSH_INTERVAL_MS = 5000;
    private static final String INSERT_SQL =
            "insert into dhcp(ctime, type, mac, src_ip, hostname, lease_ip, cnt) values(?, ?, ?, ?, ?, ?, ?)";

    private static DhcpLogStore instance = null;

    private Logger logger = null;
    private Map<DhcpLogData, DhcpLogData> pending = new LinkedHashMap<>();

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
        DhcpLogData seen = pending.get(data);
        if (seen == null) {
            pending.put(data, data);
            return;
        }
        seen.count += data.count;
        seen.leaseIp = data.leaseIp;
    }

    @Override
    public void run() {
        logger.info("DhcpLogStore.run, Started.");

        while (true) {
            StringUtils.sleep(FLUSH_INTERVAL_MS);
            flush();
        }
    }

    private void flush() {
        Map<DhcpLogData, DhcpLogData> batch;
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            batch = pending;
            pending = new LinkedHashMap<>();
        }

        String ctime = DateUtil.now("yyyyMMddHHmm");
        try (Database db = DbPool.getInstance().getTrafficDb()) {
            for (DhcpLogData d : batch.values()) {
                db.update(INSERT_SQL, ctime, d.type, d.mac, d.srcIp, d.hostname, d.leaseIp, d.count);
            }
        } catch (Exception ex) {
            logger.error("DhcpLogStore.flush, " + ex.toString());
        }
        logger.debug("DhcpLogStore.flush, {} rows written.", batch.size());
    }
}
