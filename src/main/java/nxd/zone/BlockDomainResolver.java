package nxd.zone;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The addresses of this server's own network interfaces, read again every minute, to tell the
 * server's own queries and the PTR names of its own addresses.
 */
public class BlockDomainResolver extends Thread {

    /**
     * Made lazily under the lock of getInstance.
     */
    private static BlockDomainResolver instance = null;

    private static final long REFRESH_MS = 60_000L;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Replaced as a whole, never changed in place, so readers see either the old set or the new
     * one, never a half-built one.
     */
    private volatile Set<String> addresses = Collections.emptySet();

    private BlockDomainResolver() {
        setName("BlockDomainResolver");
        // The first read happens here, so isLocalAddress answers before the thread is started.
        refresh();
    }

    public static synchronized BlockDomainResolver getInstance() {
        if (instance == null) {
            instance = new BlockDomainResolver();
        }
        return instance;
    }

    private void refresh() {
        Set<String> set = new HashSet<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
                    String ip = addr.getHostAddress();
                    // IPv6 addresses carry a scope suffix, e.g. "fe80::1%eth0"; it is cut to
                    // "fe80::1" so it matches addresses written without it.
                    int zone = ip.indexOf('%');
                    set.add(zone < 0 ? ip : ip.substring(0, zone));
                }
            }
        } catch (Exception e) {
            logger.error("BlockDomainResolver.refresh, {}.", e.toString());
            // On failure the previous set is kept rather than emptied.
            return;
        }
        addresses = set;
    }

    /** One of this server's own addresses. */
    public boolean isLocalAddress(String ip) {
        return addresses.contains(ip);
    }

    /** The PTR name (d.c.b.a.in-addr.arpa) of one of this server's own IPv4 addresses. */
    public boolean isSelfDomain(String ptrName) {
        String ip = InputValidator.ptrToIp(ptrName);
        // A name ptrToIp cannot turn into an address is never counted as this server's.
        return ip != null && isLocalAddress(ip);
    }

    @Override
    public void run() {
        while (true) {
            // Sleeps first, because the constructor already read the addresses.
            StringUtils.sleep(REFRESH_MS);
            refresh();
        }
    }
}
