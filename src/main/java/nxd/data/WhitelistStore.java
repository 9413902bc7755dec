package nxd.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxd.filter.DomainRule;

/**
 * The domain and keyword whitelists. ConfigLoader never clears this store: what it adds goes into
 * pending collections, and rebuild() (domains) or rebuildKeywords() (keywords) publishes them in
 * one step and starts new pending ones, so DNS workers always read a complete set.
 *
 * A domain rule "x" matches x only; a rule "*.x" matches every subdomain of x. The most specific
 * domain rule wins; keyword rules (the keyword anywhere in the domain) are tried after them.
 */
public class WhitelistStore {

    private static final WhitelistStore instance = new WhitelistStore();
    private static final DomainRule NO_RULE = new DomainRule();

    /**
     * Volatile so DNS workers see a newly published collection without locking. Published
     * collections are only replaced, never written to again.
     */
    private volatile Map<String, DomainRule> rules = Collections.emptyMap();
    private volatile List<String> bypassDomains = Collections.emptyList();
    private volatile Map<Integer, List<String>> policyDomains = Collections.emptyMap();
    private volatile List<DomainRule> keywords = Collections.emptyList();

    /**
     * Pending collections are touched only under this object's lock, and readers never see them
     * until rebuild.
     */
    private Map<String, DomainRule> pendingRules = new HashMap<>();
    private List<String> pendingBypassDomains = new ArrayList<>();
    private Map<Integer, List<String>> pendingPolicyDomains = new HashMap<>();
    private List<DomainRule> pendingKeywords = new ArrayList<>();

    private WhitelistStore() {
    }

    public static WhitelistStore getInstance() {
        return instance;
    }

    private static String key(String domain) {
        // null becomes "". Keys are trimmed and lower-cased, so " Example.COM " and "example.com"
        // are one rule.
        return domain == null ? "" : domain.trim().toLowerCase();
    }

    /** Whether the domain was added since the last rebuild(). */
    public synchronized boolean containsDomain(String domain) {
        // Looks only at pending rules. It is true after add() and false again after rebuild()
        // until the domain is added anew.
        return pendingRules.containsKey(key(domain));
    }

    /** A domain added twice keeps the rule added first. */
    public synchronized void add(DomainRule rule) {
        // A later rule for the same domain is ignored, not merged.
        pendingRules.putIfAbsent(key(rule.domain), rule);
    }

    public synchronized void addBypassDomain(String domain) {
        pendingBypassDomains.add(key(domain));
    }

    public synchronized void setPolicyDomains(int policyId, List<String> domains) {
        // Copied so later changes to the caller's list do not reach the store. A second call for
        // the same policy replaces the first.
        pendingPolicyDomains.put(policyId, new ArrayList<>(domains));
    }

    public synchronized void addKeyword(DomainRule rule) {
        pendingKeywords.add(rule);
    }

    public synchronized void rebuild() {
        rules = pendingRules;
        // Wrapped because getBypassDomains() hands this list out as is.
        bypassDomains = Collections.unmodifiableList(pendingBypassDomains);
        policyDomains = pendingPolicyDomains;
        pendingRules = new HashMap<>();
        pendingBypassDomains = new ArrayList<>();
        pendingPolicyDomains = new HashMap<>();
    }

    public synchronized void rebuildKeywords() {
        // Published separately from the domain rules. Domain rebuilds leave the keywords in force.
        keywords = pendingKeywords;
        pendingKeywords = new ArrayList<>();
    }

    private static DomainRule findDomainRule(Map<String, DomainRule> map, String domain) {
        DomainRule rule = map.get(domain);
        if (rule != null) {
            return rule;
        }
        // For "a.b.c" after the exact key, "*.b.c" is tried, then "*.c". The nearest parent wins,
        // and "*.x" never matches "x" itself.
        int dot = domain.indexOf('.');
        while (dot >= 0) {
            String parent = domain.substring(dot + 1);
            rule = map.get("*." + parent);
            if (rule != null) {
                return rule;
            }
            dot = domain.indexOf('.', dot + 1);
        }
        return null;
    }

    /** The rule for the domain; a rule with no flag set when none matches (never null). */
    public DomainRule getRule(String domain) {
        String name = key(domain);
        DomainRule rule = findDomainRule(rules, name);
        if (rule != null) {
            return rule;
        }
        for (DomainRule kw : keywords) {
            // Empty keywords are skipped because every name contains "". Keywords are tried in the
            // order added, and the first hit wins.
            if (!kw.domain.isEmpty() && name.contains(key(kw.domain))) {
                return kw;
            }
        }
        // A shared instance, so callers must not change it.
        return NO_RULE;
    }

    /** Whether a domain rule covers the domain itself ("x" or a wildcard above it) or its subdomains ("*.x"). */
    public boolean isListed(String domain) {
        String name = key(domain);
        // Read once so both lookups use the same published map even if rebuild() runs meanwhile.
        Map<String, DomainRule> map = rules;
        // The second test makes "x" listed when only "*.x" exists.
        return findDomainRule(map, name) != null || map.containsKey("*." + name);
    }

    public int size() {
        // Counts published domain rules only, not keywords or pending rules.
        return rules.size();
    }

    /** The domains whose whitelist row bypasses authentication, filter and log at once. */
    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    /** The filter-bypass domains of the policy (0: rows bound to no policy), in id order; empty if none. */
    public List<String> getPolicyDomains(int policyId) {
        List<String> list = policyDomains.get(policyId);
        // Callers get a read-only view. A policy with no entry gives an empty list, never null.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }
}
