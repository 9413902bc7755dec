package nxd.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The temporary whitelist (table whitelist_temp). ConfigLoader adds the valid entries and then
 * calls flush(), which publishes them in one step in place of the previous set.
 */
public class AuxiliaryLists {

    private static final AuxiliaryLists instance = new AuxiliaryLists();

    private volatile Map<String, TempWhitelistEntry> tempWhitelist = Collections.emptyMap();
    /**
     * Written only under the lock; readers never see it, only the published map.
     */
    private Map<String, TempWhitelistEntry> pending = new HashMap<>();

    private AuxiliaryLists() {
    }

    public static AuxiliaryLists getInstance() {
        return instance;
    }

    /** Of several entries for one domain, the one added last is kept. */
    public synchronized void add(TempWhitelistEntry entry) {
        pending.put(entry.domain, entry);
    }

    public synchronized void flush() {
        // The published map is never written again, since pending gets a fresh map, so readers
        // need no lock.
        tempWhitelist = pending;
        pending = new HashMap<>();
    }

    /**
     * The entry for the domain or, failing that, for its nearest parent domain (an entry for
     * "example.com" covers "www.example.com"); null if none.
     */
    public TempWhitelistEntry findTempWhitelist(String domain) {
        // One read of the field, so one lookup uses one set even if flush() runs meanwhile.
        Map<String, TempWhitelistEntry> map = tempWhitelist;
        if (domain == null || map.isEmpty()) {
            return null;
        }
        String name = domain.toLowerCase();
        while (true) {
            TempWhitelistEntry entry = map.get(name);
            if (entry != null) {
                return entry;
            }
            // "a.b.com" tries "a.b.com", then "b.com", then "com".
            int dot = name.indexOf('.');
            if (dot < 0) {
                return null;
            }
            name = name.substring(dot + 1);
        }
    }
}
