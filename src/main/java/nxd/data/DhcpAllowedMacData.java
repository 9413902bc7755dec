package nxd.data;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of dhcp_allowed_mac.
 */
public class DhcpAllowedMacData {

    public int id = 0;
    public String mac = "";
    public String description = "";

    /**
     * The MAC is kept in upper case, the form the DHCP server compares.
     */
    public void sanitize() {
        // Locale.ROOT keeps the case change the same under any system locale; "aa:bb" becomes
        // "AA:BB".
        mac = StringUtils.trimToEmpty(mac).toUpperCase(Locale.ROOT);
        description = StringUtils.trimToEmpty(description);
    }
}
