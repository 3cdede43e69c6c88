/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the value at a
 * location (or of a query's view of it) at the time it was read from the in-memory tree.
 *
 * getValue() gives a fresh copy the caller may keep and change: a Map<String, Object> for an inner
 * node, a List for a node whose keys are 0..n-1 (gaps as null), or a Long, Double, Boolean or
 * String. getValue(Class) converts to String, Boolean, Long, Integer, Double (numbers convert into
 * each other; anything else throws DatabaseException), Map or Object.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final List<String> path;
    /** Immutable node: a key-ordered map, or a query-ordered map for a query's snapshot. */
    private final Object node;

    DataSnapshot(List<String> path, Object node) {
        this.path = path;
        this.node = node;
    }

    /** The key of the location, null for the root. */
    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public boolean exists() {
        return node != null;
    }

    /** The snapshot of a child (slash paths allowed); a missing child has a null value. */
    @NonNull
    public DataSnapshot child(@NonNull String childPath) {
        List<String> rel = Values.parsePath(childPath);
        List<String> full = new ArrayList<>(path);
        full.addAll(rel);
        return new DataSnapshot(Collections.unmodifiableList(full), Values.nodeAt(node, rel));
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** Children in key order, or in the query's order for a query's snapshot. */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                List<String> full = new ArrayList<>(path);
                full.add((String) e.getKey());
                out.add(new DataSnapshot(Collections.unmodifiableList(full), e.getValue()));
            }
        }
        return out;
    }

    @Nullable
    public Object getValue() {
        return Values.toPlain(node);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return Values.convert(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
