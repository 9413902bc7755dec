package nxd.dns;

import java.util.LinkedHashSet;
import java.util.Set;

import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

/**
 * The redirection targets that are host names: a query for a redirected domain is answered with
 * the records of its target (DnsCacheManager.lookup(request, target)). refreshRedirection() reads
 * the targets of table redirection again and asks upstream for them in the background, so the
 * first redirected queries find them in the cache.
 */
public class ProxyControl {

    private static ProxyControl instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Set<String> targets = new LinkedHashSet<>();

    private ProxyControl() {
    }

    public static synchronized ProxyControl getInstance() {
        if (instance == null) {
            instance = new ProxyControl();
        }
        return instance;
    }

    /** Forgets the targets; the next refreshRedirection() reads them again. */
    public synchronized void reset() {
        targets.clear();
        logger.info("ProxyControl.reset, Redirection targets cleared.");
    }

    public void refreshRedirection() {
        Set<String> names = new LinkedHashSet<>();
        // Read outside the lock; the whole set is swapped in below.
        try (Database db = DbPool.getInstance().getDb(); RowSet rs = db.openRowSet("select dst from redirection")) {
            while (rs.next()) {
                String dst = rs.getString("dst").trim().toLowerCase();
                // IP targets need no lookup. Only host names are kept, each once.
                if (!dst.isEmpty() && !InputValidator.isValidIp(dst)) {
                    names.add(dst);
                }
            }
        }
        synchronized (this) {
            targets.clear();
            targets.addAll(names);
        }
        logger.info("ProxyControl.refreshRedirection, {} redirection targets.", names.size());

        // The lookups run on their own thread, so a slow upstream does not hold up the caller.
        // Only A records are fetched, and fetch() only logs a failure.
        Thread t = new Thread(() -> {
            for (String name : names) {
                DnsCacheManager.getInstance().fetch(name, Type.A);
            }
        }, "ProxyControl");
        // Daemon, so pending lookups do not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }
}
