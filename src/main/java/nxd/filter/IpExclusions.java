package nxd.filter;

import nxd.data.AccessControlList;

/**
 * Clients excluded from all filtering: the bypass_all list of access_control
 * (nxd.data.AccessControlList).
 */
public class IpExclusions {

    /**
     * Created eagerly; the AccessControlList instance is taken once at construction and answers
     * every lookup.
     */
    private static final IpExclusions instance = new IpExclusions();

    private final AccessControlList accessControl = AccessControlList.getInstance();

    private IpExclusions() {
    }

    public static IpExclusions getInstance() {
        return instance;
    }

    /** True when the client bypasses all filtering. */
    public boolean isExcluded(String ip) {
        return accessControl.isBypassAll(ip);
    }
}
