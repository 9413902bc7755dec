package nxd.data;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The free-time windows (table free_time): a start and end time of day ("HHmm") on the week days
 * set in wday. ConfigLoader clears and refills the registry while it holds its lock, so the
 * readers take the same lock.
 */
public class FreeTimeRegistry {

    private static final FreeTimeRegistry instance = new FreeTimeRegistry();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final List<String> windows = new ArrayList<>();

    private FreeTimeRegistry() {
    }

    public static FreeTimeRegistry getInstance() {
        return instance;
    }

    public synchronized void clear() {
        windows.clear();
    }

    public synchronized void add(String stime, String etime, BitSet wday) {
        windows.add(stime + "-" + etime + " " + wday.toString().replaceAll("[{} ]", ""));
    }

    /** One "stime-etime days" item per window, e.g. "0900-1200 1,2,3", joined by "; ". */
    public synchronized String summary() {
        return String.join("; ", windows);
    }

    public synchronized void dump() {
        logger.info("FreeTimeRegistry.dump, {} windows: {}", windows.size(), summary());
    }
}
