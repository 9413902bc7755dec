/*
 * Builds the space-separated policy string for a client identified by IP address or token.
 * getPolicyStringByToken finds the logged-in user through LoginSessionRegistry and passes it to
 * buildPolicyString. That method writes common settings from AppConfig and SystemState, then the
 * user's Policy flags from PolicyStore, then the proxy or filter option string chosen by mode.
 */
package nxd.policy;

import admin.AppConfig;
import nxd.session.LoginSessionRegistry;
import nxd.filter.PolicyStore;
import nxd.zone.SystemState;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyAgent {

    private static PolicyAgent instance = null;

    private Logger logger = null;
    private AppConfig config = null;

    private PolicyStore policyStore = null;
    private ProxyOptions proxyOptions = null;
    private FilterOptions filterOptions = null;
    private LoginSessionRegistry userLookup = null;

    /**
     * MODE_ALL matches neither branch in buildPolicyString, so with it the string gets no proxy or
     * filter options.
     */
    public static final int MODE_PROXY = 1;
    public static final int MODE_FILTER = 2;
    public static final int MODE_ALL = 3;

    private PolicyAgent() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.config = AppConfig.getInstance();
        this.policyStore = PolicyStore.getInstance();
        this.proxyOptions = ProxyOptions.getInstance();
        this.filterOptions = FilterOptions.getInstance();
        this.userLookup = LoginSessionRegistry.getInstance();
    }

    public static PolicyAgent getInstance() {
        if (instance == null) {
            instance = new PolicyAgent();
        }
        return instance;
    }

    /**
     * The common header comes first and is all a null user gets. For a policy with safeMode 2 and
     * the alert on, in MODE_PROXY with the proxy enabled, the result looks like "nv:... up:120
     * sd:t,p,s -ss sm:2 -wy -ep ...".
     */
    public String buildPolicyString(UserInfo u, int mode) {
        StringBuilder sb = new StringBuilder();
        sb.append("nv:").append("4.7.3.2").append(' ');
        sb.append("up:").append(120).append(' ');
        if (StringUtils.isNotEmpty(this.config.clientPw)) {
            // This string carries only the SHA-1 hex digest of the client password.
            sb.append("pw:").append(DigestUtils.shaHex(this.config.clientPw)).append(' ');
        }
        sb.append("sd:").append(this.config.sdType).append(',')
                .append(this.config.sdPrimary).append(',')
                .append(this.config.sdSecondary).append(' ');
        SystemState systemState = SystemState.getInstance();
        // Local domain and exclude list are added only when local DNS is in use, each only if
        // non-empty.
        if (systemState.useLocalDns) {
            if (StringUtils.isNotEmpty(systemState.localDomain)) {
                sb.append("ld:").append(systemState.localDomain).append(' ');
            }
            if (StringUtils.isNotEmpty(systemState.localExcludes)) {
                sb.append("lx:").append(systemState.localExcludes).append(' ');
            }
        }
        if (u == null) {
            return sb.toString().trim();
        }
        // Which of the user's policy ids is used depends on config.policyMode.
        Policy policy = this.policyStore.getPolicy(u.getPolicyId(this.config.policyMode));
        if (policy.logOnly) {
            sb.append("-lo ");
        }
        if (policy.isSafeMode()) {
            sb.append("-ss ");
            if (policy.safeMode > 0) {
                sb.append("sm:").append(policy.safeMode).append(' ');
            }
            if (policy.safeModeAlert) {
                sb.append("-wy ");
            }
        }
        if (mode == MODE_PROXY) {
            sb.append(this.proxyOptions.getOptions(policy.policyId));
        } else if (mode == MODE_FILTER) {
            sb.append(this.filterOptions.getOptions(policy.policyId));
        }
        return sb.toString().trim();
    }

    public String getPolicyStringByToken(String token, int mode) {
        UserInfo u = null;
        // Tokens that parse as an IP address are looked up by IP; anything else is looked up as a
        // session token.
        if (InputValidator.isIpAddress(token)) {
            u = this.userLookup.findByIp(token);
        } else {
            u = this.userLookup.findByToken(token);
        }
        if (u == null) {
            this.logger.info("PolicyAgent.getPolicyByToken, Couldn't find a user, token = {}",
                    token);
            return this.buildPolicyString(u, mode);
        }
        this.logger.debug("PolicyAgent.getPolicyByToken, Found a user, {}", u.toString());
        return this.buildPolicyString(u, mode);
    }

}
