package nxd.filter;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.DateUtil;

/**
 * Daily screen time per user, counted in minutes: a minute in which the user makes at least one
 * counted request uses one unit of the policy's quota. The counts start again each day.
 */
public class ScreenTimeLimiter {

    private static final ScreenTimeLimiter instance = new ScreenTimeLimiter();

    private final Map<String, Usage> usage = new HashMap<>();
    private String day = "";

    private static final class Usage {
        int minutes = 0;
        int lastMinute = -1;
    }

    private ScreenTimeLimiter() {
    }

    public static ScreenTimeLimiter getInstance() {
        return instance;
    }

    /**
     * The first call on a new date stamp clears every user's count; all public methods but reset
     * call this first.
     */
    private void startDay() {
        String today = DateUtil.dateStamp();
        if (!today.equals(day)) {
            usage.clear();
            day = today;
        }
    }

    /**
     * True while the user has quota left (limit in minutes). A minute already counted stays
     * usable to its end.
     */
    public synchronized boolean checkQuota(String uname, int limit) {
        startDay();
        Usage u = usage.get(uname);
        if (u == null) {
            // A user not seen today may go on only if the limit is above 0.
            return limit > 0;
        }
        // A minute already counted may be used to its end. With a limit of 30 and 30 minutes used,
        // the last of them now, this gives true; in the next minute it gives false.
        if (u.lastMinute == DateUtil.now() / 60) {
            return u.minutes <= limit;
        }
        return u.minutes < limit;
    }

    /** The minutes the user has used today. */
    public synchronized int getUsedMinutes(String uname) {
        startDay();
        Usage u = usage.get(uname);
        return u == null ? 0 : u.minutes;
    }

    /** The user starts the day again with the whole quota. */
    public synchronized void reset(String uname) {
        usage.remove(uname);
    }

    /** Counts the current minute for the user, once. */
    public synchronized void consumeQuota(String uname) {
        startDay();
        Usage u = usage.computeIfAbsent(uname, k -> new Usage());
        int minute = DateUtil.now() / 60;
        // Further requests in the same minute don't count again.
        if (u.lastMinute != minute) {
            u.lastMinute = minute;
            u.minutes++;
        }
    }
}
