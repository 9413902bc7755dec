package nxd.zone;

import nxd.dns.ZoneChecker;

/**
 * Loads the dynamic DNS names of table dynamic_domain into the zone lookup: at start, and again
 * from DynDomainMapper so names written by other nodes or the console are answered too.
 */
public class ZoneManager {

    private static final ZoneManager instance = new ZoneManager();

    private ZoneManager() {
    }

    public static ZoneManager getInstance() {
        return instance;
    }

    public void load() {
        // Called at start and, every REFRESH_MS, from DynDomainMapper.
        ZoneChecker.getInstance().refresh();
    }
}
