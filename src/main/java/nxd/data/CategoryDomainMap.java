package nxd.data;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom category domains (table category_domain). ConfigLoader never clears this map: what it
 * adds goes into a pending map that finish() publishes in one step, starting a new pending one.
 * A key "x" matches x only; "*.x" matches the subdomains of x. The most specific key wins.
 */
public class CategoryDomainMap {

    private static final CategoryDomainMap instance = new CategoryDomainMap();

    /**
     * Readers take this reference without the lock; volatile makes a map published by finish()
     * visible to them at once.
     */
    private volatile Map<String, BitSet> domains = Collections.emptyMap();
    private Map<String, BitSet> pending = new HashMap<>();

    private CategoryDomainMap() {
    }

    public static CategoryDomainMap getInstance() {
        return instance;
    }

    /** A domain may belong to several categories. */
    public synchronized void addDomain(String domain, int categoryId) {
        // A blank domain or a negative id is dropped; BitSet.set would throw on a negative index.
        if (domain == null || domain.trim().isEmpty() || categoryId < 0) {
            return;
        }
        // Keys are trimmed and lower-cased; getCategories lower-cases the lookup but does not trim
        // it.
        pending.computeIfAbsent(domain.trim().toLowerCase(), k -> new BitSet()).set(categoryId);
    }

    public synchronized void finish() {
        domains = pending;
        // The published map is never written again, because later adds go into this new map.
        pending = new HashMap<>();
    }

    /** A copy of the categories of the domain; empty if none. */
    public BitSet getCategories(String domain) {
        Map<String, BitSet> map = domains;
        if (domain == null || map.isEmpty()) {
            return new BitSet();
        }
        String name = domain.toLowerCase();
        BitSet categories = map.get(name);
        int dot = name.indexOf('.');
        // For "a.b.c" the keys tried are "a.b.c", "*.b.c", then "*.c", so the first match is the
        // most specific.
        while (categories == null && dot >= 0) {
            categories = map.get("*." + name.substring(dot + 1));
            dot = name.indexOf('.', dot + 1);
        }
        // A copy, so a caller changing the result cannot change the shared map.
        return categories == null ? new BitSet() : (BitSet) categories.clone();
    }
}
