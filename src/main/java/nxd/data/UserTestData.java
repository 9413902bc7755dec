package nxd.data;

/**
 * What the daemon reports for one user (UserTestDao.test); all empty when the user is unknown.
 */
public class UserTestData {

    public String name = "";
    public String groupName = "";
    public String policyName = "";
    public String appliedPolicyName = "";
    /**
     * These counts are long. Copy them only into long fields, or large values wrap.
     */
    public long quotaConsumed = 0;
    public long quotaLimit = 0;
    public long bandwidthConsumed = 0;
    public long bandwidthLimit = 0;
    public boolean isFreeTime = false;
    public long loginSessionTtl = 0;
    public int loginSessionCount = 0;
}
