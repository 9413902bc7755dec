package nxd.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * One whitelist rule (a row of whitelist or whitelist_kw, or a common, LDAP, zone or default
 * bypass domain) with the policies it applies to. A rule made with the no-arg constructor has no
 * flag set and stands for "no rule matched".
 */
public class DomainRule {

    /** The domain ("*.x" for the subdomains of x) or, for a keyword rule, the keyword. */
    public String domain = "";
    /** Bypass authentication. */
    public boolean whitelisted = false;
    public boolean bypassFilter = false;
    public boolean logBypass = false;
    public boolean adminBlock = false;
    /** Answer NXDOMAIN. */
    public boolean whitelistDrop = false;
    public boolean systemBlock = false;

    /** Policy ids; empty or holding 0 means every policy. */
    private final Set<Integer> policyIds = new HashSet<>();

    public DomainRule() {
    }

    public DomainRule(String domain, boolean bypassAuth, boolean bypassFilter, boolean bypassLog,
            boolean adminBlock, boolean dropPacket) {
        this.domain = domain;
        this.whitelisted = bypassAuth;
        this.bypassFilter = bypassFilter;
        this.logBypass = bypassLog;
        this.adminBlock = adminBlock;
        this.whitelistDrop = dropPacket;
    }

    public void addPolicy(int policyId) {
        policyIds.add(policyId);
    }

    /**
     * No ids, or id 0, means every policy.
     */
    public boolean isGlobal() {
        return policyIds.isEmpty() || policyIds.contains(0);
    }

    public boolean matchesPolicy(int policyId) {
        // Exact id only; a global rule matches here only if it lists the id, so isGlobal() is a
        // separate test.
        return policyIds.contains(policyId);
    }

    /** Authentication, filter and log are all bypassed. */
    public boolean isTotalBypass() {
        return whitelisted && bypassFilter && logBypass;
    }

    public boolean isBypassed() {
        // True when any one of the three bypasses is set.
        return whitelisted || bypassFilter || logBypass;
    }
}
