package nxd.zone;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nxd.dns.LdapChecker;

import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * The Active Directory domains (LDAP setups of type AD): names in one of them are asked of its
 * domain controller, which serves the domain's DNS.
 */
public class AdResolver {

    /**
     * Made eagerly with the class, so getInstance needs no locking.
     */
    private static final AdResolver instance = new AdResolver();

    /** Seconds to wait for a domain controller. */
    private static final int TIMEOUT = 3;

    /** One resolver per domain controller. */
    private final Map<String, Resolver> resolvers = new ConcurrentHashMap<>();

    private AdResolver() {
    }

    public static AdResolver getInstance() {
        return instance;
    }

    /** The resolver of the domain controller of the AD domain the name is in; null when none. */
    public Resolver getResolver(String domain) {
        // Null or empty names return at once, without asking LdapChecker.
        if (domain == null || domain.isEmpty()) {
            return null;
        }
        String server = LdapChecker.getInstance().getServer(domain);
        if (server == null || server.isEmpty()) {
            return null;
        }
        // Keyed by server, not domain: domains served by the same controller share one resolver.
        // Entries stay for the life of the process.
        return resolvers.computeIfAbsent(server, s -> {
            // InetSocketAddress tries to resolve the host name once, here, when the resolver is
            // made. DEFAULT_PORT is 53.
            SimpleResolver r = new SimpleResolver(new InetSocketAddress(s, SimpleResolver.DEFAULT_PORT));
            r.setTimeout(Duration.ofSeconds(TIMEOUT));
            return r;
        });
    }
}
