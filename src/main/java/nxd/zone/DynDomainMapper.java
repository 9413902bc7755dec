package nxd.zone;

import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the dynamic DNS names in step with table dynamic_domain, where the ipupdate signals of
 * remote agents are written (by this node, the other nodes of a cluster or the console), every
 * REFRESH_MS. Main starts it where the table is kept: not on a slave.
 */
public class DynDomainMapper extends Thread {

    /**
     * Made eagerly with the class.
     */
    private static final DynDomainMapper instance = new DynDomainMapper();

    private static final long REFRESH_MS = 60_000L;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private DynDomainMapper() {
        setName("DynDomainMapper");
        // Daemon, so this endless loop does not keep the JVM alive.
        setDaemon(true);
    }

    public static DynDomainMapper getInstance() {
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            // Sleeps before the first load; the load at start is made by the caller.
            StringUtils.sleep(REFRESH_MS);
            try {
                ZoneManager.getInstance().load();
            } catch (RuntimeException e) {
                logger.error("DynDomainMapper.run, {}.", e.toString());
            }
        }
    }
}
