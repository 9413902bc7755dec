package nxd.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The free-time windows (table free_time): a start and end time of day ("HHmm") on the week days
 * set in wday (1 Monday .. 7 Sunday, as the free-time page numbers them). ConfigLoader clears and
 * refills the registry while it holds its lock, so the readers take the same lock. Inside a window
 * users get their free-time policies (UserInfo.isFreeTime).
 */
public class FreeTimeRegistry {

    private static final FreeTimeRegistry instance = new FreeTimeRegistry();

    /**
     * 24-hour and zero-padded, so the strings are always four digits.
     */
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * A plain list; every access goes through this object's lock.
     */
    private final List<Window> windows = new ArrayList<>();

    private static final class Window {
        final String stime;
        final String etime;
        /**
         * Bits 1 to 7 are read; bit 0 is never checked.
         */
        final BitSet wday;

        Window(String stime, String etime, BitSet wday) {
            this.stime = stime;
            this.etime = etime;
            this.wday = wday;
        }
    }

    private FreeTimeRegistry() {
    }

    public static FreeTimeRegistry getInstance() {
        return instance;
    }

    public synchronized void clear() {
        windows.clear();
    }

    /**
     * The BitSet is kept as given, not copied.
     */
    public synchronized void add(String stime, String etime, BitSet wday) {
        windows.add(new Window(stime, etime, wday));
    }

    /**
     * Whether now is inside a window set for today; a window whose end is before its start runs
     * past midnight, one whose end equals its start is empty.
     */
    public synchronized boolean isFreeTime() {
        LocalDateTime now = LocalDateTime.now();
        // Four-digit "HHmm" strings sort like the times themselves, e.g. "0930" before "1200".
        String hhmm = now.format(HHMM);
        for (Window w : windows) {
            // getValue() is 1 for Monday through 7 for Sunday, matching the bit numbers.
            if (!w.wday.get(now.getDayOfWeek().getValue())) {
                continue;
            }
            // "0900"-"1200" covers 0900 to 1159. "2200"-"0600" covers 2200 to 2359 and 0000 to
            // 0559, with the early part checked against the current day's bit.
            int cmp = w.stime.compareTo(w.etime);
            if ((cmp < 0 && hhmm.compareTo(w.stime) >= 0 && hhmm.compareTo(w.etime) < 0)
                    || (cmp > 0 && (hhmm.compareTo(w.stime) >= 0 || hhmm.compareTo(w.etime) < 0))) {
                return true;
            }
        }
        return false;
    }

    /** One "stime-etime days" item per window, e.g. "0900-1200 1,2,3", joined by "; ". */
    public synchronized String summary() {
        List<String> items = new ArrayList<>();
        for (Window w : windows) {
            // BitSet.toString gives "{1, 2, 3}"; removing braces and spaces leaves "1,2,3".
            items.add(w.stime + "-" + w.etime + " " + w.wday.toString().replaceAll("[{} ]", ""));
        }
        return String.join("; ", items);
    }

    public synchronized void dump() {
        // summary() takes the same lock again, which synchronized allows.
        logger.info("FreeTimeRegistry.dump, {} windows: {}", windows.size(), summary());
    }
}
