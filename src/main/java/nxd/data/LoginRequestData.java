package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table login_request, plus the policies and group the admin picks when approving it.
 */
public class LoginRequestData {

    public int id = 0;
    public String ctime = "";
    public String uname = "";
    public String cltIp = "";
    public String osname = "";

    /**
     * Not columns of login_request. The admin sets these when approving, and sanitize() leaves
     * them alone.
     */
    public int policyId = 0;
    public int ftPolicyId = 0;
    /** Group the new user joins; 0 for none. */
    public int grpId = 0;

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        uname = StringUtils.trimToEmpty(uname);
        cltIp = StringUtils.trimToEmpty(cltIp);
        osname = StringUtils.trimToEmpty(osname);
    }
}
