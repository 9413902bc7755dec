package nxd.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * MACs the DHCP server may serve (table dhcp_allowed_mac). An empty list allows every MAC.
 * ConfigLoader refills the list while it holds its lock, so isAllowed takes the same lock. MACs
 * are compared upper-case, the form DhcpServer passes.
 */
public class AllowedMacList {

    private static final AllowedMacList instance = new AllowedMacList();

    private final Set<String> macs = new HashSet<>();

    private AllowedMacList() {
    }

    public static AllowedMacList getInstance() {
        return instance;
    }

    public synchronized void clear() {
        macs.clear();
    }

    public synchronized void add(String mac) {
        // Blank entries are skipped; stored, they would make the list non-empty and so deny every
        // other MAC.
        if (mac != null && !mac.trim().isEmpty()) {
            macs.add(mac.trim().toUpperCase());
        }
    }

    public synchronized boolean isAllowed(String mac) {
        // An empty list allows all, even a null MAC; a non-empty list rejects null.
        return macs.isEmpty() || (mac != null && macs.contains(mac.trim().toUpperCase()));
    }
}
