package nxd.zone;

import nxd.dns.ZoneChecker;

/**
 * The zone lookups the request handlers share: the zone files and dynamic DNS names, and the
 * zones taken by transfer. Made on the main thread before the handlers start, so the handler
 * threads find them made.
 */
public class ZoneService {

    private static final ZoneService instance = new ZoneService();

    private ZoneService() {
        // Calling both getInstance methods here makes the two singletons on the thread that first
        // calls ZoneService.getInstance.
        ZoneChecker.getInstance();
        ZoneTransferRunner.getInstance();
    }

    public static ZoneService getInstance() {
        return instance;
    }
}
