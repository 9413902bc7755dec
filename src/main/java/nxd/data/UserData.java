package nxd.data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nxd.util.DateFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table user as the user pages show and edit it, with the policy names and the
 * user's groups, IP ranges and MAC addresses.
 */
public class UserData {

    public int id = 0;
    public String name = "";
    /** The stored hash (nxd.util.PasswordHash, or an older SHA-1 hex), or the plain password as entered (UserDao hashes it). */
    public String passwd = "";
    public String description = "";
    /** Login token, 8 letters and digits. */
    public String token = "";
    /** Expiration as yyyyMMddHHmm; "" for none. */
    public String expDate = "";
    public int policyId = 0;
    public int ftPolicyId = 0;
    /** Greater than 0 when the user was imported from LDAP. */
    public int ldapId = 0;
    public String ctime = "";
    /** Created by a mass import. */
    public boolean massFlag = false;
    /** Number of password changes. */
    public int pwchgCnt = 0;

    public String policyName = "";
    public String ftPolicyName = "";

    /**
     * Filled in for display. sanitize() leaves these lists alone.
     */
    public List<GroupData> groupList = new ArrayList<GroupData>();
    public List<UserIpData> ipList = new ArrayList<UserIpData>();
    public List<UserMacData> macList = new ArrayList<UserMacData>();

    /** Group the new user joins on insert; 0 for none. */
    public int grpId = 0;

    /**
     * Trims the entered text fields in place; a missing value becomes "". The password is kept as
     * entered. An expiration of a date only (yyyyMMdd) becomes the end of that day (yyyyMMdd2359).
     */
    public void sanitize() {
        name = StringUtils.trimToEmpty(name);
        passwd = StringUtils.defaultString(passwd);
        description = StringUtils.trimToEmpty(description);
        token = StringUtils.trimToEmpty(token);
        expDate = StringUtils.trimToEmpty(expDate);
        // Length alone decides here. Any 8-character value, date or not, gets "2359"; a
        // 12-character yyyyMMddHHmm is left as is.
        if (expDate.length() == 8) {
            expDate += "2359";
        }
    }

    /**
     * The expiration in the display format; "" for none.
     */
    public String getExpDate() {
        // Checked first so an unset expiration shows as "" instead of going through DateFormatter.
        if (StringUtils.isEmpty(expDate)) {
            return "";
        }
        return DateFormatter.toDisplay(expDate);
    }

    /**
     * The creation time (to the minute) in the display format.
     */
    public String getCtime() {
        if (StringUtils.isEmpty(ctime)) {
            return "";
        }
        // Cut to 12 characters (yyyyMMddHHmm, down to the minute), the same form toDisplay gets
        // from expDate. A shorter ctime passes whole.
        return DateFormatter.toDisplay(StringUtils.left(ctime, 12));
    }

    /**
     * The IP ranges on one line: "start-end" or "start" when there is no end, comma separated.
     */
    public String getIpLine() {
        // With start a and end b, then start c and no end, the result is "a-b, c". An empty list
        // gives "".
        return ipList.stream()
                .map(ip -> StringUtils.isEmpty(ip.endIp) ? ip.startIp : ip.startIp + "-" + ip.endIp)
                .collect(Collectors.joining(", "));
    }

    /**
     * The group names on one line, comma separated.
     */
    public String getGroupLine() {
        // The separator is a comma and a space. No groups gives "".
        return groupList.stream().map(g -> g.name).collect(Collectors.joining(", "));
    }
}
