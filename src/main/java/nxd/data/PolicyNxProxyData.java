package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings row of table policy_nxproxy.
 */
public class PolicyNxProxyData {

    public boolean enableFilter = false;
    public String localDns = "";
    public String localDomain = "";
    public String autoSwitchDomain = "";
    public boolean useAutoSwitch = false;
    public boolean enableAndroid = false;
    public String bypassedPackages = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Only the ends of each value are trimmed. Inner white space and separators, as in
        // bypassedPackages, are kept as entered.
        localDns = StringUtils.trimToEmpty(localDns);
        localDomain = StringUtils.trimToEmpty(localDomain);
        autoSwitchDomain = StringUtils.trimToEmpty(autoSwitchDomain);
        bypassedPackages = StringUtils.trimToEmpty(bypassedPackages);
    }
}
