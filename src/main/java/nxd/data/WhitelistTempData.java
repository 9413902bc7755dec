package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table whitelist_temp: a domain whitelisted for a while.
 */
public class WhitelistTempData {

    public int id = 0;
    public String domain = "";
    public String description = "";
    public String uname = "";
    public int type = 0;
    /** Creation time, epoch seconds. */
    public int ctime = 0;
    public int ttl = 0;

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Only the three text fields are trimmed. type, ctime and ttl are numbers and pass
        // unchanged.
        domain = StringUtils.trimToEmpty(domain);
        description = StringUtils.trimToEmpty(description);
        uname = StringUtils.trimToEmpty(uname);
    }
}
