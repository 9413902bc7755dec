package nxd.filter;

import nxd.data.WhitelistStore;

/**
 * The whitelisted domains, as ConfigLoader last published them into nxd.data.WhitelistStore
 * (whitelist rows and the common, LDAP, zone and default bypass domains).
 */
public class DomainWhitelist {

    private static final DomainWhitelist instance = new DomainWhitelist();

    private final WhitelistStore store = WhitelistStore.getInstance();

    private DomainWhitelist() {
    }

    public static DomainWhitelist getInstance() {
        return instance;
    }

    /** Whether a whitelist rule names the domain, a wildcard above it, or its subdomains. */
    public boolean contains(String domain) {
        return store.isListed(domain);
    }

    /**
     * The number of entries in the store ConfigLoader last published.
     */
    public int size() {
        return store.size();
    }
}
