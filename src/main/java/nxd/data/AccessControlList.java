package nxd.data;

/**
 * The IP lists of the single access_control row. ConfigLoader never clears this list: what it
 * adds goes into pending lists that rebuild() publishes in one step, starting new pending ones.
 * Each entry is an IPv4 address, a range "a-b" or a CIDR block "a/n".
 */
public class AccessControlList {

    private static final AccessControlList instance = new AccessControlList();

    /**
     * Volatile, so the unlocked readers see each list that rebuild() publishes as a whole.
     */
    private volatile AllowedIpList.IpRanges dnsAllowed = new AllowedIpList.IpRanges();
    private volatile AllowedIpList.IpRanges dnsBlocked = new AllowedIpList.IpRanges();
    private volatile AllowedIpList.IpRanges bypassAll = new AllowedIpList.IpRanges();

    /**
     * Pending lists are read and changed only under this object's lock.
     */
    private AllowedIpList.IpRanges pendingDnsAllowed = new AllowedIpList.IpRanges();
    private AllowedIpList.IpRanges pendingDnsBlocked = new AllowedIpList.IpRanges();
    private AllowedIpList.IpRanges pendingBypassAll = new AllowedIpList.IpRanges();

    private AccessControlList() {
    }

    public static AccessControlList getInstance() {
        return instance;
    }

    public synchronized void addDnsAllowed(String token) {
        pendingDnsAllowed.add(token);
    }

    public synchronized void addDnsBlocked(String token) {
        pendingDnsBlocked.add(token);
    }

    public synchronized void addBypassAll(String token) {
        pendingBypassAll.add(token);
    }

    /**
     * Publishes only what was added since the last call: with nothing added every list becomes
     * empty, so dns_allowed then refuses no one.
     */
    public synchronized void rebuild() {
        dnsAllowed = pendingDnsAllowed;
        dnsBlocked = pendingDnsBlocked;
        bypassAll = pendingBypassAll;
        // Fresh pending lists, so a published IpRanges is never changed again.
        pendingDnsAllowed = new AllowedIpList.IpRanges();
        pendingDnsBlocked = new AllowedIpList.IpRanges();
        pendingBypassAll = new AllowedIpList.IpRanges();
    }

    /** Whether the client IP is in the published bypass_all list. */
    public boolean isBypassAll(String ip) {
        return bypassAll.contains(ip);
    }

    /** Whether DNS queries of the client IP are refused: in dns_blocked, or outside a non-empty dns_allowed. */
    public boolean isDnsRefused(String ip) {
        // An IP in both lists is refused.
        return dnsBlocked.contains(ip) || (!dnsAllowed.isEmpty() && !dnsAllowed.contains(ip));
    }

    @Override
    public String toString() {
        return "AccessControlList{dnsAllowed=" + dnsAllowed
                + ", dnsBlocked=" + dnsBlocked
                + ", bypassAll=" + bypassAll + '}';
    }
}
