package nxd.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DHCP reservations inside the pool (table dhcp_reserved_ip): reserved IPs are never leased to
 * other clients, and a MAC with a reservation gets its IP. ConfigLoader refills the table while
 * it holds this object's lock, so the readers take the same lock. MACs are compared upper-case,
 * the form DhcpServer passes.
 */
public class IpFilter {

    private static final IpFilter instance = new IpFilter();

    private final Set<String> reservedIps = new HashSet<>();
    private final Map<String, String> ipByMac = new HashMap<>();

    private IpFilter() {
    }

    public static IpFilter getInstance() {
        return instance;
    }

    public synchronized void clear() {
        reservedIps.clear();
        ipByMac.clear();
    }

    public synchronized void add(String ip, String mac) {
        if (ip == null || mac == null) {
            return;
        }
        // Both sides are trimmed. A second row for the same MAC replaces its IP in ipByMac, but
        // the earlier IP stays in reservedIps.
        reservedIps.add(ip.trim());
        // Upper-casing here and in findReservedIp makes the MAC lookup case-insensitive.
        ipByMac.put(mac.trim().toUpperCase(), ip.trim());
    }

    /** Whether the IP is reserved. */
    public synchronized boolean contains(String ip) {
        return ip != null && reservedIps.contains(ip.trim());
    }

    /** The IP reserved for the MAC; "" if none. */
    public synchronized String findReservedIp(String mac) {
        if (mac == null) {
            return "";
        }
        String ip = ipByMac.get(mac.trim().toUpperCase());
        // No reservation gives "" rather than null, so callers test isEmpty().
        return ip == null ? "" : ip;
    }
}
