package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table user_ip: an address range of a user. An empty end IP means the start IP alone.
 */
public class UserIpData {

    public int id = 0;
    public int userId = 0;
    public String startIp = "";
    public String endIp = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        startIp = StringUtils.trimToEmpty(startIp);
        // A blank end IP becomes "", which then means the start IP alone.
        endIp = StringUtils.trimToEmpty(endIp);
    }
}
