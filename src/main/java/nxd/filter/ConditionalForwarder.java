package nxd.filter;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Conditional forwarding rules (table conditional_forwarder): queries for a domain or any of its
 * subdomains go to the rule's DNS server. ConfigLoader refills the rules while it holds this
 * object's lock, so the readers take the same lock.
 */
public class ConditionalForwarder {

    private static final ConditionalForwarder instance = new ConditionalForwarder();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Map<String, Resolver> resolvers = new HashMap<>();

    private ConditionalForwarder() {
    }

    public static ConditionalForwarder getInstance() {
        return instance;
    }

    public synchronized void clear() {
        resolvers.clear();
    }

    /** A rule whose ip is not a valid IPv4 address is left out. */
    public synchronized void add(String domain, String ip) {
        String server = StringUtils.nullToEmpty(ip).trim();
        // An empty domain or an invalid server is skipped, not stored.
        if (StringUtils.isEmpty(domain) || !InputValidator.isValidIp(server)) {
            logger.warn("ConditionalForwarder.add, Invalid rule skipped, domain = {}, ip = {}.", domain, ip);
            return;
        }
        try {
            // Trimmed and lower-cased, the form getResolver looks up.
            resolvers.put(domain.trim().toLowerCase(), new SimpleResolver(InetAddress.getByName(server)));
        } catch (Exception e) {
            logger.warn("ConditionalForwarder.add, {}, domain = {}, ip = {}.", e.toString(), domain, ip);
        }
    }

    /** The resolver of the most specific rule for the domain; null if no rule matches. */
    public synchronized Resolver getResolver(String domain) {
        // Takes the lock ConfigLoader holds while refilling, so it waits until the rules are
        // complete.
        if (domain == null || resolvers.isEmpty()) {
            return null;
        }
        String name = domain.toLowerCase();
        while (true) {
            Resolver resolver = resolvers.get(name);
            if (resolver != null) {
                return resolver;
            }
            // "a.b.example.com" tries itself, then "b.example.com", "example.com" and "com"; the
            // first hit is the most specific rule.
            int dot = name.indexOf('.');
            if (dot < 0) {
                return null;
            }
            name = name.substring(dot + 1);
        }
    }
}
