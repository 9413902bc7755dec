package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table sub_admin: a sub-administrator and the console areas it may use.
 */
public class SubAdminData {

    public int id = 0;
    public String name = "";
    /** The stored hash (nxd.util.PasswordHash, or an older SHA-1 hex), or the plain password as entered (SubAdminDao hashes it). */
    public String passwd = "";
    public String description = "";

    /**
     * Each flag opens one console area. All are false by default, so a new sub-admin may use none.
     */
    public boolean permDns = false;
    public boolean permDhcp = false;
    public boolean permUser = false;
    public boolean permPolicy = false;
    public boolean permCategory = false;
    public boolean permClassifier = false;
    public boolean permWhitelist = false;
    public boolean permLogging = false;
    public boolean permReport = false;
    public boolean permDashboard = false;
    public boolean permSystem = false;

    /**
     * Trims the entered text fields in place; a missing value becomes "". The password is kept as
     * entered.
     */
    public void sanitize() {
        name = StringUtils.trimToEmpty(name);
        // Not trimmed because spaces at either end may be part of a new password. Only null
        // becomes "".
        passwd = StringUtils.defaultString(passwd);
        description = StringUtils.trimToEmpty(description);
    }
}
