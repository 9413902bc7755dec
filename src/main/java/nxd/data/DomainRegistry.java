package nxd.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The domains of LDAP directories, zone files and the default bypass list, as ConfigLoader
 * registers them while it loads the whitelist. A domain registered again is kept once.
 */
public class DomainRegistry {

    private static final DomainRegistry instance = new DomainRegistry();

    /**
     * A concurrent set, so register needs no lock when called from several threads.
     */
    private final Set<String> domains = ConcurrentHashMap.newKeySet();

    private DomainRegistry() {
    }

    public static DomainRegistry getInstance() {
        return instance;
    }

    public void register(String domain) {
        if (domain != null && !domain.trim().isEmpty()) {
            // Trimmed and lower-cased, so " Example.COM " and "example.com" are kept as one entry.
            domains.add(domain.trim().toLowerCase());
        }
    }
}
