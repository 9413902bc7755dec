package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The common_bypass row: the domain list and whether it bypasses login and filtering.
 */
public class CommonBypassData {

    public boolean bypassAuth = false;
    public boolean bypassFilter = false;
    public String domain = "";

    public void sanitize() {
        // The whole list is one text field; only its ends are trimmed, not each entry.
        domain = StringUtils.trimToEmpty(domain);
    }
}
