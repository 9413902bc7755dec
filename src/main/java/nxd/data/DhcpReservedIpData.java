package nxd.data;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of dhcp_reserved_ip: the IP always given to a MAC.
 */
public class DhcpReservedIpData {

    public int id = 0;
    public String ip = "";
    public String mac = "";
    public String description = "";

    /**
     * The MAC is kept in upper case, the form the DHCP server compares.
     */
    public void sanitize() {
        ip = StringUtils.trimToEmpty(ip);
        // Only trimmed and upper-cased; separators stay, so "aa-bb" and "AA:BB" remain different.
        mac = StringUtils.trimToEmpty(mac).toUpperCase(Locale.ROOT);
        description = StringUtils.trimToEmpty(description);
    }
}
