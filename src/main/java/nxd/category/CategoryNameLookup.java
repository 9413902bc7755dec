package nxd.category;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Category id ↔ name of the categories in use: the custom categories and those of the active
 * list, rebuilt by ConfigLoader.loadCategory, which holds this object's lock while it clears and
 * refills it. Every method takes the same lock, so a reader never sees a half-built map.
 *
 * A set of categories is written as its names joined by ", " in id order (the query log's
 * category column); toBitSet reads that form back.
 */
public class CategoryNameLookup {
    private static final String SEPARATOR = ", ";

    private static CategoryNameLookup instance = null;

    private final Map<Integer, String> names = new HashMap<>();
    /**
     * Keys are lower-cased, so names that differ only in case map to the id added last.
     */
    private final Map<String, Integer> ids = new HashMap<>();

    private CategoryNameLookup() {
    }

    public static synchronized CategoryNameLookup getInstance() {
        if (instance == null) {
            instance = new CategoryNameLookup();
        }
        return instance;
    }

    public synchronized void clear() {
        names.clear();
        ids.clear();
    }

    public synchronized void addName(int id, String name) {
        if (name == null) {
            return;
        }
        // A new name for a known id leaves the old name still mapping to that id until clear().
        names.put(id, name);
        ids.put(name.toLowerCase(), id);
    }

    /**
     * The name, or "" when the id is unknown.
     */
    public synchronized String getNameById(int id) {
        String name = names.get(id);
        return name == null ? "" : name;
    }

    /**
     * The id (names compare without case), or 0 when the name is unknown.
     */
    public synchronized int getIdByName(String name) {
        if (name == null) {
            return 0;
        }
        Integer id = ids.get(name.trim().toLowerCase());
        return id == null ? 0 : id;
    }

    /**
     * The names of the set's categories; "" for an empty set. Unknown ids are left out.
     */
    public synchronized String getNames(BitSet categories) {
        if (categories == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Ascending ids, so the names come out in id order.
        for (int i = categories.nextSetBit(0); i >= 0; i = categories.nextSetBit(i + 1)) {
            String name = names.get(i);
            if (name == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * A new set with the ids of the names in a list written by getNames; unknown names are left
     * out.
     */
    public synchronized BitSet toBitSet(String categoryNames) {
        BitSet bs = new BitSet();
        if (categoryNames == null) {
            return bs;
        }
        // Split on "," and trimmed, which reads back the ", " separator: "Adult, News" gives the
        // ids of both. A name that itself holds a comma does not read back.
        for (String name : categoryNames.split(",")) {
            Integer id = ids.get(name.trim().toLowerCase());
            if (id != null) {
                bs.set(id);
            }
        }
        return bs;
    }
}
