package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table policy as the policy pages show and edit it. Not the runtime
 * nxd.policy.Policy. blockCategory and quotaCategory are the stored comma lists of category ids;
 * blockCategoryArr and quotaCategoryArr hold the ids a form posts (null when none is ticked).
 * copyId, when above 0, names the policy a new one copies its settings from.
 */
public class PolicyData {

    public int id = 0;
    public String name = "";
    public int points = 0;
    public String description = "";
    public boolean enableFilter = false;
    public boolean blockAll = false;
    public boolean blockUnclass = false;
    public boolean logOnly = false;
    public int quota = 0;
    public boolean quotaAll = false;
    public int maxDomainLen = 0;
    public boolean blockCovertChan = false;
    public boolean blockMailerWorm = false;
    public boolean blockDnsRebinding = false;
    public boolean blockCNameCloaking = false;
    public boolean aRecordOnly = false;
    public long bwdtLimit = 0;
    public boolean adRemove = false;
    public boolean systemFlag = false;
    public boolean disableApplicationControl = false;
    public boolean disableProxy = false;
    public int safeMode = 0;
    public boolean safeModeWithoutYoutube = false;
    public String btStime = "";
    public String btEtime = "";
    public String blockCategory = "";
    public String quotaCategory = "";

    public int copyId = 0;
    public String[] blockCategoryArr = null;
    public String[] quotaCategoryArr = null;

    /**
     * Trims the entered text fields and the stored category lists in place, turning null into "".
     * Each posted id is trimmed too; a null array stays null, meaning no box was ticked.
     */
    public void sanitize() {
        name = StringUtils.trimToEmpty(name);
        description = StringUtils.trimToEmpty(description);
        btStime = StringUtils.trimToEmpty(btStime);
        btEtime = StringUtils.trimToEmpty(btEtime);
        blockCategory = StringUtils.trimToEmpty(blockCategory);
        quotaCategory = StringUtils.trimToEmpty(quotaCategory);
        // Ids that are blank after trimming stay in the array as "". WhitelistData.sanitize()
        // drops them instead.
        trimAll(blockCategoryArr);
        trimAll(quotaCategoryArr);
    }

    /**
     * Trims each element in place, so the caller's array itself changes. A null array is left
     * alone.
     */
    private static void trimAll(String[] values) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = StringUtils.trimToEmpty(values[i]);
            }
        }
    }
}
