package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings row of table vxlogon.
 */
public class VxlogonData {

    public String logonDomain = "";
    public String logoffDomain = "";
    public boolean useVxlogon = false;

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Both domains are trimmed at the ends only. useVxlogon is a flag and needs no cleanup.
        logonDomain = StringUtils.trimToEmpty(logonDomain);
        logoffDomain = StringUtils.trimToEmpty(logoffDomain);
    }
}
