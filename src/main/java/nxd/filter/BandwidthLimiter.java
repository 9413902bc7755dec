package nxd.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.AppConfig;
import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import nxd.policy.Policy;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daily bandwidth per user: the NetFlow bytes recorded for the user today (traffic DB) against
 * the bandwidth limit of the user's policy. A user's total is read again at most once a minute.
 * The admin can reset a user's count for the rest of the day.
 */
public class BandwidthLimiter {

    private static final BandwidthLimiter instance = new BandwidthLimiter();
    private static final int REFRESH_SECONDS = 60;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config = AppConfig.getInstance();
    private final Map<String, Usage> usage = new ConcurrentHashMap<>();
    /** The user's bytes of the day when the admin reset the count; they no longer count. */
    private final Map<String, Usage> resets = new ConcurrentHashMap<>();

    private static final class Usage {
        final String day;
        final int readTime;
        final long bytes;

        Usage(String day, int readTime, long bytes) {
            this.day = day;
            this.readTime = readTime;
            this.bytes = bytes;
        }
    }

    private BandwidthLimiter() {
    }

    public static BandwidthLimiter getInstance() {
        return instance;
    }

    /** True when the user's traffic today is above the limit of the user's policy (none: false). */
    public boolean isOverLimit(String uname) {
        long limit = findLimit(uname);
        // A limit of 0 or less means no limit, and the traffic DB is then not queried.
        return limit > 0 && getConsumed(uname) > limit;
    }

    /** The user's bytes today, less those counted before a reset today. */
    public long getConsumed(String uname) {
        long bytes = getUsage(uname);
        Usage r = resets.get(uname);
        // A reset from an earlier day no longer applies.
        if (r != null && r.day.equals(DateUtil.dateStamp())) {
            bytes -= r.bytes;
        }
        // Never negative, even when the reset baseline exceeds the current total.
        return Math.max(bytes, 0);
    }

    /** The user's count starts again from zero. */
    public void reset(String uname) {
        String today = DateUtil.dateStamp();
        // Drops the cached total so the next check reads afresh instead of using a figure up to a
        // minute old.
        usage.remove(uname);
        resets.put(uname, new Usage(today, DateUtil.now(), readBytes(uname, today)));
    }

    private long findLimit(String uname) {
        UserInfo user = LoginSessionRegistry.getInstance().findUserByName(uname);
        if (user == null) {
            return 0;
        }
        Policy policy = PolicyStore.getInstance().getPolicy(user.getPolicyId(config.policyMode));
        return policy == null ? 0 : policy.bandwidthLimit;
    }

    private long getUsage(String uname) {
        String today = DateUtil.dateStamp();
        int now = DateUtil.now();
        Usage u = usage.get(uname);
        // Read again on a new day or once REFRESH_SECONDS have passed since the last read.
        if (u == null || !u.day.equals(today) || now - u.readTime >= REFRESH_SECONDS) {
            u = new Usage(today, now, readBytes(uname, today));
            usage.put(uname, u);
        }
        return u.bytes;
    }

    private long readBytes(String uname, String today) {
        String sql = "select sum(size) from (" + DbPool.netflowSelectSql() + " and netflow.user = ? and ctime >= ?)";
        try (Database db = DbPool.getInstance().getTrafficDb()) {
            return db.queryLong(sql, uname, today + "0000");
        } catch (Exception e) {
            logger.error("BandwidthLimiter.readBytes, {}, uname = {}.", e.toString(), uname);
            // A failed read counts as 0 bytes, so the user is not over the limit, and that 0 stays
            // cached for up to a minute.
            return 0;
        }
    }
}
