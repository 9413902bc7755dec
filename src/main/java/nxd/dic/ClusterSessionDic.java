package nxd.dic;

import java.util.HashMap;
import java.util.Map;

import admin.DbPool;
import nxd.daemon.MasterCheck;
import nxd.session.LoginSessionRegistry;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a slave node, keeps the login sessions of table ip_session (the ones ConfigLoader loads at
 * start; a slave reads the config DB of its master, which makes them: UserLoginDao.createIpSession
 * goes to the master) in this node's LoginSessionRegistry: every SYNC_MS a new or changed row is
 * added, a removed row ends the session on its IP. Paused while the master is down.
 */
public class ClusterSessionDic extends Thread {

    private static ClusterSessionDic instance = null;

    private static final long SYNC_MS = 10000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** ip → uname as last read. */
    private Map<String, String> known = new HashMap<>();

    private ClusterSessionDic() {
        setName("ClusterSessionDic");
    }

    public static synchronized ClusterSessionDic getInstance() {
        if (instance == null) {
            instance = new ClusterSessionDic();
        }
        return instance;
    }

    private void sync() {
        Map<String, String> current = new HashMap<>();
        try (Database db = DbPool.getInstance().getDbConfig(); RowSet rs = new RowSet(db)) {
            // If an IP appears twice, the row read last wins.
            if (!rs.open("select ip, uname from ip_session")) {
                logger.error("ClusterSessionDic.sync, Couldn't read ip_session.");
                // Returns before known changes, so a failed read ends no session. The next round
                // compares against the last good read.
                return;
            }
            while (rs.next()) {
                current.put(rs.getString("ip"), rs.getString("uname"));
            }
        }

        LoginSessionRegistry lsr = LoginSessionRegistry.getInstance();
        int added = 0;
        int removed = 0;
        for (Map.Entry<String, String> e : current.entrySet()) {
            // A new IP, or one whose uname changed since the last read, is added. Unchanged rows
            // are skipped.
            if (!StringUtils.toStr(e.getValue()).equals(known.get(e.getKey()))) {
                lsr.addIpSession(e.getKey(), e.getValue());
                added++;
            }
        }
        // Compared against the previous read, so this loop must run before known is replaced.
        for (String ip : known.keySet()) {
            if (!current.containsKey(ip)) {
                lsr.removeSession(ip);
                removed++;
            }
        }
        // If a registry call throws before this point, known stays old and the next round repeats
        // the work.
        known = current;

        if (added > 0 || removed > 0) {
            logger.info("ClusterSessionDic.sync, {} sessions added, {} removed.", added, removed);
        }
    }

    @Override
    public void run() {
        while (true) {
            // Sleeps first, so the first sync comes SYNC_MS after start.
            StringUtils.sleep(SYNC_MS);

            // While the master is down, known keeps its last state. Rows removed meanwhile end
            // their sessions on the first round after.
            if (MasterCheck.getInstance().masterDown) {
                continue;
            }

            try {
                sync();
            } catch (Exception e) {
                logger.error("ClusterSessionDic.run, {}", e.toString());
            }
        }
    }
}
