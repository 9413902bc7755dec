package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table zone_transfer: a domain and the server it is transferred from.
 */
public class ZoneTransferData {

    public int id = 0;
    public String domain = "";
    public String ip = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        domain = StringUtils.trimToEmpty(domain);
        // ip is only trimmed. Whether it is a valid address is not checked here.
        ip = StringUtils.trimToEmpty(ip);
    }
}
