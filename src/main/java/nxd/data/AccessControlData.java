package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The single access_control row: the IP lists for DNS allowed, DNS blocked and bypass-all clients.
 */
public class AccessControlData {

    public String dnsAllowed = "";
    public String dnsBlocked = "";
    public String bypassAll = "";

    /**
     * Each list is stored comma-separated: runs of spaces, line breaks and commas become one comma.
     */
    public void sanitize() {
        dnsAllowed = toList(dnsAllowed);
        dnsBlocked = toList(dnsBlocked);
        bypassAll = toList(bypassAll);
    }

    private static String toList(String s) {
        return StringUtils.strip(StringUtils.trimToEmpty(s).replaceAll("[\\s,]+", ","), ",");
    }
}
