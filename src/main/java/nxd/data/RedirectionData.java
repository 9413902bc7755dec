package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table redirection: queries for src are answered with dst (an IP or a domain).
 */
public class RedirectionData {

    public int id = 0;
    public String src = "";
    public String dst = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        src = StringUtils.trimToEmpty(src);
        // Nothing here checks whether dst is an IP or a domain.
        dst = StringUtils.trimToEmpty(dst);
    }
}
