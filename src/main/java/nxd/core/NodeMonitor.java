package nxd.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.DbPool;
import nxd.util.DateFormatter;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a master node, when each slave node was last heard from (NodeListener requests, UDP pings).
 * A slave's hello, once a minute, also writes its row of cluster_monitor (last contact and
 * counters) for the admin console. A node not heard from for ALIVE_SECONDS is down; one never
 * heard from counts from this node's start.
 */
public class NodeMonitor {

    private static NodeMonitor instance = null;

    /** A slave checks its master link every 5 seconds and says hello once a minute. */
    private static final int ALIVE_SECONDS = 120;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Map<String, Integer> lastContact = new ConcurrentHashMap<>();
    private final int startTime;

    private NodeMonitor() {
        startTime = DateUtil.now();
    }

    public static synchronized NodeMonitor getInstance() {
        if (instance == null) {
            instance = new NodeMonitor();
        }
        return instance;
    }

    /** Any request or ping from the node. */
    public void touch(String nodeIp) {
        lastContact.put(nodeIp, DateUtil.now());
    }

    /** A hello: contact plus the node's counters since its start, kept in cluster_monitor. */
    public void report(String nodeIp, long reqCnt, long blockCnt, long userCnt, long cltIpCnt) {
        // Touched before the database write, so a failed write still keeps the node alive.
        touch(nodeIp);

        // One row per node: key(node_ip) makes each later hello overwrite the node's row instead
        // of adding one.
        String sql = "merge into cluster_monitor(node_ip, atime, req_cnt, block_cnt, user_cnt, clt_ip_cnt)"
                + " key(node_ip) values(?, ?, ?, ?, ?, ?)";
        try (Database db = DbPool.getInstance().getDbConfig()) {
            if (!db.update(sql, nodeIp, DateUtil.now("yyyyMMddHHmmss"), reqCnt, blockCnt, userCnt, cltIpCnt)) {
                logger.error("NodeMonitor.report, Couldn't write cluster_monitor for {}.", nodeIp);
            }
        } catch (Exception e) {
            // Failures are only logged; nothing reaches the caller of the hello.
            logger.error("NodeMonitor.report, {}, {}", nodeIp, e.toString());
        }
    }

    public boolean isAlive(String nodeIp) {
        // A node with no contact yet counts from startTime. Example: a node last heard from at
        // 1000 is alive through 1119 and down from 1120.
        int last = lastContact.getOrDefault(nodeIp, startTime);
        return DateUtil.now() - last < ALIVE_SECONDS;
    }

    /** When the node was last heard from, as MasterCheck stamps a master outage; "" if never. */
    public String getDownTime(String nodeIp) {
        Integer last = lastContact.get(nodeIp);
        // Unlike isAlive, startTime isn't used here: a node never heard from has no down time.
        if (last == null) {
            return "";
        }
        return DateUtil.format(DateFormatter.timestampFormat(false), (long) last);
    }
}
