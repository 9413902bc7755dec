package nxd.core;

import java.util.LinkedHashSet;
import java.util.Set;

import nxd.data.WhitelistStore;
import nxd.filter.DomainRule;

/**
 * The whitelist as the DNS path and the agent option strings read it; the data lives in
 * WhitelistStore, which ConfigLoader fills.
 */
public class SystemOptions {

    private static SystemOptions instance = null;

    private SystemOptions() {
    }

    public static synchronized SystemOptions getInstance() {
        if (instance == null) {
            instance = new SystemOptions();
        }
        return instance;
    }

    /**
     * The whitelist rule for the domain; a rule with no flag set when none matches (never null).
     */
    public DomainRule getRule(String domain) {
        DomainRule rule = WhitelistStore.getInstance().getRule(domain);
        // A new empty rule on each miss, so callers need no null check.
        return rule != null ? rule : new DomainRule();
    }

    /**
     * "tb" of the auto-switch JSON: the total-bypass domains (authentication, filter and log),
     * joined with ";".
     */
    public String getTbValue() {
        return String.join(";", WhitelistStore.getInstance().getBypassDomains());
    }

    /**
     * "fd:" of the agent option strings: the filter-bypass domains of every policy (policy 0) and
     * of this one, joined with ";"; "" when there are none.
     */
    public String getFdValue(int policyId) {
        WhitelistStore ws = WhitelistStore.getInstance();
        // Policy 0 comes first. The LinkedHashSet keeps first-seen order and lists a domain found
        // in both sets once, so getFdValue(0) lists policy 0 only once.
        Set<String> domains = new LinkedHashSet<>(ws.getPolicyDomains(0));
        domains.addAll(ws.getPolicyDomains(policyId));
        return String.join(";", domains);
    }

}
