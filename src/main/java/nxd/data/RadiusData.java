package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings row of table radius.
 */
public class RadiusData {

    public int radiusAcctPort = 0;
    public String radiusSharedSecret = "";
    public boolean radiusEnableLogout = false;
    public boolean useRadius = false;
    public String radiusLocalDomain = "";
    /** Group that new RADIUS users join. */
    public int radiusGrpId = 0;
    public boolean radiusAddNew = false;

    /**
     * Trims the entered text fields in place; a missing value becomes "". The shared secret is
     * kept as entered.
     */
    public void sanitize() {
        // The secret is not trimmed because spaces at either end may belong to it. It must match
        // the RADIUS client's copy byte for byte.
        radiusSharedSecret = StringUtils.defaultString(radiusSharedSecret);
        radiusLocalDomain = StringUtils.trimToEmpty(radiusLocalDomain);
    }
}
