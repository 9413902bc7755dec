package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings row of table policy_cxblock.
 */
public class PolicyCxBlockData {

    public boolean enableFilter = false;
    public int cacheTtl = 0;
    public String blockedKeyword = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // cacheTtl and the flag are not text, so only the keyword is trimmed.
        blockedKeyword = StringUtils.trimToEmpty(blockedKeyword);
    }
}
