package nxd.filter;

import nxd.data.AllowedIpList;

/**
 * Clients that bypass all filtering: the bypass_all list of allowed_ip (nxd.data.AllowedIpList).
 */
public class ClientFilter {

    private static final ClientFilter instance = new ClientFilter();

    private final AllowedIpList allowedIps = AllowedIpList.getInstance();

    private ClientFilter() {
    }

    public static ClientFilter getInstance() {
        return instance;
    }

    /** True when the client bypasses all filtering. */
    public boolean isFilteredClient(String ip) {
        // There is no list here; every check goes to AllowedIpList.
        return allowedIps.isBypassAll(ip);
    }
}
