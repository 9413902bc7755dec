package nxd.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table grp as the group pages show and edit it, with the policy names and the
 * member lists GroupDao fills in. Not the runtime nxd.policy.Group.
 */
public class GroupData {

    public int id = 0;
    public String name = "";
    public String description = "";
    public int policyId = 0;
    public int ftPolicyId = 0;
    /** Greater than 0 when the group was imported from LDAP. */
    public int ldapId = 0;
    public String ftStime = "";
    public String ftEtime = "";
    public String ctime = "";

    /**
     * Names of policyId and ftPolicyId for display, filled in by GroupDao. sanitize() does not
     * touch them.
     */
    public String policyName = "";
    public String ftPolicyName = "";

    /** Child groups. */
    public List<GroupData> groupList = new ArrayList<GroupData>();
    /** Members. */
    public List<UserData> userList = new ArrayList<UserData>();
    /** Users that are not members, each with the group it belongs to. */
    public List<GroupUserRelationData> groupUserRelationList = new ArrayList<GroupUserRelationData>();

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Only the four text fields the form posts are trimmed. Ids, ctime and the policy names
        // are left as they are.
        name = StringUtils.trimToEmpty(name);
        description = StringUtils.trimToEmpty(description);
        ftStime = StringUtils.trimToEmpty(ftStime);
        ftEtime = StringUtils.trimToEmpty(ftEtime);
    }
}
