package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings row of table policy_proxy.
 */
public class PolicyProxyData {

    public boolean enableProxy = false;
    public boolean blockHttps = false;
    public boolean blockIpHost = false;
    public boolean blockOtherBrowser = false;
    public String blockedKeyword = "";
    public String ieProxyBypass = "";
    public int cacheTtl = 0;

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Only the ends are trimmed. White space or line breaks inside the keyword and bypass
        // texts stay.
        blockedKeyword = StringUtils.trimToEmpty(blockedKeyword);
        ieProxyBypass = StringUtils.trimToEmpty(ieProxyBypass);
    }
}
