package nxd.zone;

import java.net.InetSocketAddress;
import java.time.Duration;

import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * The local DNS server of the DNS setup (local_dns, "ip" or "ip:port", used when use_local_dns is
 * on) for the local domains (local_domain, a list separated by commas or spaces; a domain covers
 * its subdomains) and for the PTR names of private addresses.
 */
public class LocalResolver {

    /**
     * Made eagerly with the class.
     */
    private static final LocalResolver instance = new LocalResolver();

    /** Seconds to wait for the local server when the setup gives no timeout. */
    private static final int DEFAULT_TIMEOUT = 3;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** The resolver made for the settings in resolverKey; made again when they change. */
    private Resolver resolver = null;
    /**
     * Never equal to a built key, which always holds "/"; together with the null check the first
     * call always makes a resolver.
     */
    private String resolverKey = "";

    private LocalResolver() {
    }

    public static LocalResolver getInstance() {
        return instance;
    }

    /** The local DNS server's resolver when domain is a local name; null otherwise. */
    public Resolver getResolver(String domain) {
        SystemState state = SystemState.getInstance();
        if (domain == null || !state.isPrivateResolverEnabled()) {
            return null;
        }
        // The query name is lowercased and so is the list, so "PC1.Corp.Lan" matches "corp.lan".
        // Private PTR names match without being listed.
        if (!isLocalDomain(domain.toLowerCase(), state.localDomain) && !InputValidator.isPrivatePtr(domain)) {
            return null;
        }
        // A timeout of 0 or less in the setup means DEFAULT_TIMEOUT.
        return resolverFor(state.localDns.trim(), state.localTimeout > 0 ? state.localTimeout : DEFAULT_TIMEOUT);
    }

    private static boolean isLocalDomain(String domain, String localDomains) {
        // Commas, spaces, tabs and semicolons all separate entries; split drops empty entries.
        for (String d : org.apache.commons.lang3.StringUtils.split(StringUtils.nullToEmpty(localDomains).toLowerCase(), ", \t;")) {
            // "*.corp.lan" and "corp.lan." both become "corp.lan", which covers the domain and its
            // subdomains.
            String suffix = d.startsWith("*.") ? d.substring(2) : d;
            if (suffix.endsWith(".")) {
                suffix = suffix.substring(0, suffix.length() - 1);
            }
            // The leading dot keeps "xcorp.lan" from matching "corp.lan". An entry left empty,
            // such as "." or "*.", is skipped instead of matching every name.
            if (!suffix.isEmpty() && (domain.equals(suffix) || domain.endsWith("." + suffix))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so resolver and resolverKey are always replaced together.
     */
    private synchronized Resolver resolverFor(String server, int timeout) {
        String key = server + "/" + timeout;
        if (resolver == null || !key.equals(resolverKey)) {
            int colon = server.indexOf(':');
            InetSocketAddress address = colon < 0
                    ? new InetSocketAddress(server, SimpleResolver.DEFAULT_PORT)
                    : new InetSocketAddress(server.substring(0, colon), StringUtils.toInt(server.substring(colon + 1)));
            SimpleResolver r = new SimpleResolver(address);
            r.setTimeout(Duration.ofSeconds(timeout));
            resolver = r;
            resolverKey = key;
            logger.info("LocalResolver, Local DNS server = {}, timeout = {} s.", address, timeout);
        }
        return resolver;
    }
}
