package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table user_mac: a MAC address of a user.
 */
public class UserMacData {

    public int id = 0;
    public int userId = 0;
    public String mac = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Only trimmed. The case and separators of the MAC are kept as entered.
        mac = StringUtils.trimToEmpty(mac);
    }
}
