package nxd.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts per key. Not thread-safe: its owner (DomainFrequency) locks.
 */
public class DomainCounter {

    private final Map<String, Integer> counts = new HashMap<>();

    public void clear() {
        counts.clear();
    }

    /** Adds the amount to the key's count and returns the new count. */
    public int increment(String key, int by) {
        // A missing key starts at by; e.g. adding 2 then 3 to "a" returns 5. The sum wraps past
        // Integer.MAX_VALUE.
        return counts.merge(key, by, Integer::sum);
    }
}
