// Local in-memory stand-in for the Firebase Realtime Database used by this project's tests and start (not the real SDK).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An immutable view of one node (the tree's maps are never changed once stored). */
public class DataSnapshot {
    private final String key;
    private final Object value;
    private final List<String> order; // child keys in query order

    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    /** The data converted to type (String, Boolean, numbers, Map, or a bean); null when empty. */
    public <T> T getValue(Class<T> type) {
        return MemoryTree.read(value, type);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** Children in the query's order, else in key order. */
    public Iterable<DataSnapshot> getChildren() {
        if (!(value instanceof Map)) return Collections.emptyList();
        Map<?, ?> m = (Map<?, ?>) value;
        List<DataSnapshot> out = new ArrayList<>();
        for (String k : order != null ? order : MemoryTree.keys(m)) out.add(new DataSnapshot(k, m.get(k), null));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
