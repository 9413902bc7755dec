package nxd.filter;

import dbutil.lib.DateUtil;
import dbutil.lib.StringUtils;

/**
 * One row of whitelist_temp: the domain is allowed for the target until expireTime.
 */
public class TempWhitelistEntry {

    private static final int TARGET_USER = 1;
    private static final int TARGET_GROUP = 2;
    private static final int TARGET_GLOBAL = 100;

    public String domain = "";
    /** User name or client IP (type 1), group name (type 2); unused for type 100. */
    public String target = "";
    /** Epoch seconds. */
    public int expireTime = 0;
    public int targetType = 0;

    public TempWhitelistEntry(String domain, String target, int expireTime, int targetType) {
        // Null becomes "", and the domain is trimmed and lower-cased.
        this.domain = StringUtils.nullToEmpty(domain).trim().toLowerCase();
        this.target = StringUtils.nullToEmpty(target).trim();
        this.expireTime = expireTime;
        this.targetType = targetType;
    }

    public boolean isActive() {
        // False from the second expireTime itself on.
        return DateUtil.now() < expireTime;
    }

    /** A domain, a known target type with its target, and not yet expired. */
    public boolean isValid() {
        if (domain.isEmpty() || !isActive()) {
            return false;
        }
        // A global entry needs no target. Users and groups need one, and any other type is never
        // valid.
        if (targetType == TARGET_GLOBAL) {
            return true;
        }
        return (targetType == TARGET_USER || targetType == TARGET_GROUP) && !target.isEmpty();
    }

    @Override
    public String toString() {
        return "TempWhitelistEntry{domain=" + domain
                + ", target=" + target
                + ", targetType=" + targetType
                + ", expireTime=" + expireTime + '}';
    }
}
