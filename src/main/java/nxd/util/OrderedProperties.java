/*
 * put, remove and clear keep the order set in step with the table, and Properties.load and
 * setProperty both go through put; keys, keySet and entrySet then return copies built from that
 * order under the object's lock.
 */
package nxd.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Properties that list, and so store(), their keys in the order they were first set. */
public class OrderedProperties extends Properties {
    private final Set<Object> order = new LinkedHashSet<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        order.add(key);
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        // A copy, so the enumeration is not disturbed by puts or removes made while it is being
        // read.
        return Collections.enumeration(new LinkedHashSet<>(order));
    }

    @Override
    public Set<Object> keySet() {
        synchronized (this) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(order));
        }
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
        synchronized (this) {
            for (Object key : order) {
                // Keys and values are read under one lock, so each entry pairs a key with its
                // value at the same moment; the entries are immutable, so setValue cannot go
                // around put.
                entries.add(new AbstractMap.SimpleImmutableEntry<>(key, get(key)));
            }
        }
        return Collections.unmodifiableSet(entries);
    }
}
