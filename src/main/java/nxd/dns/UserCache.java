package nxd.dns;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whether the users are in memory: ConfigLoader sets it once table user and its IP ranges, MACs
 * and groups have been read and published.
 */
public class UserCache {

    private static UserCache instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Volatile, so a flag set on ConfigLoader's thread is seen by other threads without locking.
     */
    private volatile boolean ready = false;

    private UserCache() {
    }

    public static synchronized UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache();
        }
        return instance;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        logger.debug("UserCache.setReady, {}.", ready);
    }
}
