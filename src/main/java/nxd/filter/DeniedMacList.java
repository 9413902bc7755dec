package nxd.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * MACs the DHCP server ignores (table dhcp_denied_mac). An empty list denies none. ConfigLoader
 * refills the list while it holds its lock, so isDenied takes the same lock. MACs are compared
 * upper-case, the form DhcpServer passes.
 */
public class DeniedMacList {

    private static final DeniedMacList instance = new DeniedMacList();

    private final Set<String> macs = new HashSet<>();

    private DeniedMacList() {
    }

    public static DeniedMacList getInstance() {
        return instance;
    }

    public synchronized void clear() {
        macs.clear();
    }

    public synchronized void add(String mac) {
        // Blank entries are skipped.
        if (mac != null && !mac.trim().isEmpty()) {
            macs.add(mac.trim().toUpperCase());
        }
    }

    public synchronized boolean isDenied(String mac) {
        // An empty list or a null MAC denies nothing.
        return mac != null && macs.contains(mac.trim().toUpperCase());
    }
}
