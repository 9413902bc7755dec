package nxd.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table whitelist (domain) or whitelist_kw (keyword), with the policies it applies to.
 */
public class WhitelistData {

    public int id = 0;
    /** Set for the domain whitelist. */
    public String domain = "";
    /** Set for the keyword whitelist. */
    public String keyword = "";
    public String description = "";
    public boolean bypassAuth = false;
    public boolean bypassFilter = false;
    public boolean bypassLog = false;
    public boolean adminBlock = false;
    public boolean dropPacket = false;

    /** Applied policies by id, as read. */
    public Map<Integer, PolicyData> appliedPolicyMap = new LinkedHashMap<Integer, PolicyData>();
    /** Applied policy ids as entered; null for none. */
    public String[] appliedPolicyArr = null;

    /**
     * Trims the entered text fields and policy ids in place and drops empty ids; a missing text
     * value becomes "".
     */
    public void sanitize() {
        domain = StringUtils.trimToEmpty(domain);
        keyword = StringUtils.trimToEmpty(keyword);
        description = StringUtils.trimToEmpty(description);
        if (appliedPolicyArr != null) {
            // Builds a new array. A posted list of blanks becomes empty, not null; a null array
            // stays null. Duplicate ids are kept.
            appliedPolicyArr = Arrays.stream(appliedPolicyArr)
                    .map(StringUtils::trimToEmpty)
                    .filter(StringUtils::isNotEmpty)
                    .toArray(String[]::new);
        }
    }
}
