package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table zone_file: a local zone and its text.
 */
public class ZoneFileData {

    public int id = 0;
    public String domain = "";
    /** The zone file text. */
    public String zone = "";
    public boolean bypassAuth = false;
    public boolean bypassFilter = false;
    public boolean bypassLog = false;
    public String description = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        domain = StringUtils.trimToEmpty(domain);
        // Only the ends of the zone text are trimmed. Blank leading or trailing lines go, but
        // inner lines and indentation stay.
        zone = StringUtils.trimToEmpty(zone);
        description = StringUtils.trimToEmpty(description);
    }
}
