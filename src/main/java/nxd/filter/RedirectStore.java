package nxd.filter;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.InputValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain redirections (table redirection, src to dst). ConfigLoader refills the store while it
 * holds the store's lock, so the readers take the same lock. A source "x" matches x only; "*.x"
 * matches the subdomains of x. A target "0.0.0.0" means "do not redirect".
 */
public class RedirectStore {

    private static final RedirectStore instance = new RedirectStore();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Map<String, String> redirections = new HashMap<>();

    private RedirectStore() {
    }

    public static RedirectStore getInstance() {
        return instance;
    }

    public synchronized void clear() {
        redirections.clear();
    }

    public synchronized void add(String src, String dst) {
        if (src == null || dst == null) {
            return;
        }
        // Keys are lower-cased to match findTarget; the target keeps its case.
        redirections.put(src.trim().toLowerCase(), dst.trim());
    }

    private synchronized String findTarget(String domain) {
        if (domain == null) {
            return null;
        }
        // Tries the exact name, then wildcards from most to least specific. For "a.b.ex.com" it
        // tries "a.b.ex.com", "*.b.ex.com", "*.ex.com", then "*.com". A bare "x" never matches
        // "*.x".
        String name = domain.toLowerCase();
        String dst = redirections.get(name);
        int dot = name.indexOf('.');
        while (dst == null && dot >= 0) {
            dst = redirections.get("*." + name.substring(dot + 1));
            dot = name.indexOf('.', dot + 1);
        }
        return dst;
    }

    /** The target when it is a host name; null otherwise. */
    public String getRedirectDomain(String domain) {
        String dst = findTarget(domain);
        // The same target decides both getters: an IP goes to getRedirectIp, anything else to
        // getRedirectDomain.
        return dst == null || InputValidator.isValidIp(dst) ? null : dst;
    }

    /** The target when it is an IPv4 address; null otherwise. */
    public String getRedirectIp(String domain) {
        String dst = findTarget(domain);
        return dst != null && InputValidator.isValidIp(dst) ? dst : null;
    }

    public synchronized void dump() {
        logger.info("RedirectStore.dump, {} redirections.", redirections.size());
        for (Map.Entry<String, String> e : redirections.entrySet()) {
            logger.info("RedirectStore.dump, {} -> {}", e.getKey(), e.getValue());
        }
    }
}
