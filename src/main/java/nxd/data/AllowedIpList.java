package nxd.data;

import java.util.ArrayList;
import java.util.List;

import dbutil.lib.InputValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IP lists of the single allowed_ip row. ConfigLoader clears and refills them while it holds
 * this object's lock, so the readers take the same lock. Each entry is an IPv4 address, a range
 * "a-b" or a CIDR block "a/n".
 */
public class AllowedIpList {

    private static final AllowedIpList instance = new AllowedIpList();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IpRanges dnsAllowed = new IpRanges();
    private final IpRanges dnsBlocked = new IpRanges();
    private final IpRanges loginAllowed = new IpRanges();
    private final IpRanges bypassAll = new IpRanges();

    private AllowedIpList() {
    }

    public static AllowedIpList getInstance() {
        return instance;
    }

    public synchronized void clear() {
        dnsAllowed.clear();
        dnsBlocked.clear();
        loginAllowed.clear();
        bypassAll.clear();
    }

    public synchronized void addDnsAllowed(String token) {
        dnsAllowed.add(token);
    }

    public synchronized void addDnsBlocked(String token) {
        dnsBlocked.add(token);
    }

    public synchronized void addLoginAllowed(String token) {
        loginAllowed.add(token);
    }

    public synchronized void addBypassAll(String token) {
        bypassAll.add(token);
    }

    /** Whether the client IP is in the bypass_all list. */
    public synchronized boolean isBypassAll(String ip) {
        return bypassAll.contains(ip);
    }

    /** Whether the client IP may log in to the admin console: any IP while login_allowed is empty. */
    public synchronized boolean isLoginAllowed(String ip) {
        return loginAllowed.isEmpty() || loginAllowed.contains(ip);
    }

    public synchronized void dump() {
        logger.info("AllowedIpList.dump, dnsAllowed = {}", dnsAllowed);
        logger.info("AllowedIpList.dump, dnsBlocked = {}", dnsBlocked);
        logger.info("AllowedIpList.dump, loginAllowed = {}", loginAllowed);
        logger.info("AllowedIpList.dump, bypassAll = {}", bypassAll);
    }

    /**
     * A list of IPv4 addresses, ranges "a-b" and CIDR blocks "a/n", kept as numeric ranges.
     * Entries that are none of these are left out. Not thread-safe: the owner fills it under its
     * own lock, and AccessControlList no longer changes one once it is published.
     */
    static final class IpRanges {
        private final List<String> entries = new ArrayList<>();
        private final List<long[]> ranges = new ArrayList<>();

        void clear() {
            entries.clear();
            ranges.clear();
        }

        void add(String token) {
            // A null token is parsed as an empty one.
            long[] range = parse(token == null ? "" : token.trim());
            if (range != null) {
                // The text is kept only for toString and dump; lookups use the numbers.
                entries.add(token.trim());
                ranges.add(range);
            }
        }

        boolean isEmpty() {
            return ranges.isEmpty();
        }

        boolean contains(String ip) {
            // An IP that isValidIp rejects is in no list. Each lookup scans every range.
            if (!InputValidator.isValidIp(ip)) {
                return false;
            }
            long n = InputValidator.ipToLong(ip);
            for (long[] r : ranges) {
                if (n >= r[0] && n <= r[1]) {
                    return true;
                }
            }
            return false;
        }

        private static long[] parse(String token) {
            try {
                int slash = token.indexOf('/');
                if (slash > 0) {
                    String ip = token.substring(0, slash);
                    int prefix = Integer.parseInt(token.substring(slash + 1));
                    if (!InputValidator.isValidIp(ip) || prefix < 0 || prefix > 32) {
                        return null;
                    }
                    long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
                    long start = InputValidator.ipToLong(ip) & mask;
                    // The & keeps ~mask within 32 bits.
                    return new long[] {start, start | (~mask & 0xFFFFFFFFL)};
                }
                // Reached only without "/", so "a-b/24" is checked as a block and fails on "a-b".
                int dash = token.indexOf('-');
                if (dash > 0) {
                    String from = token.substring(0, dash);
                    String to = token.substring(dash + 1);
                    if (!InputValidator.isValidIp(from) || !InputValidator.isValidIp(to)) {
                        return null;
                    }
                    // Both ends are included; a range given high to low matches no address.
                    return new long[] {InputValidator.ipToLong(from), InputValidator.ipToLong(to)};
                }
                if (InputValidator.isValidIp(token)) {
                    long n = InputValidator.ipToLong(token);
                    return new long[] {n, n};
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return null;
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }
}
