/*
 * Stand-in for Firebase Realtime Database's Query: a location plus ordering, range and limit,
 * read from the process-wide in-memory tree (see MemoryTree).
 *
 * Order: orderByChild(c) sorts children by the value at c (missing < false < true < numbers <
 * strings < objects, ties by key); no ordering sorts by key (integer-like keys first,
 * numerically, then the rest as strings). startAt/endAt/equalTo bound the ordered value (the key
 * without ordering). limitToFirst(n) keeps the first n, limitToLast(n) the
 * last n, both delivered in ascending order.
 *
 * Listener callbacks and get() results arrive on the main looper. A listener is removed by
 * removeEventListener on any Query or DatabaseReference to the same location.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private static final int ORDER_NONE = 0;
    private static final int ORDER_CHILD = 1;

    final List<String> path;

    private int orderBy = ORDER_NONE;
    private List<String> orderChild;
    private boolean hasStart;
    private Object start;
    private boolean hasEnd;
    private Object end;
    private int limit;
    private boolean limitFromLast;

    Query(List<String> path) {
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.start = start;
        q.hasEnd = hasEnd;
        q.end = end;
        q.limit = limit;
        q.limitFromLast = limitFromLast;
        return q;
    }

    // --- Building ---

    @NonNull
    public Query orderByChild(@NonNull String childPath) {
        if (childPath == null) throw new NullPointerException("Key can't be null");
        List<String> parsed = Values.parsePath(childPath);
        if (parsed.isEmpty()) throw new IllegalArgumentException("Can't use empty path, use orderByValue() instead!");
        Query q = withOrder(ORDER_CHILD);
        q.orderChild = Collections.unmodifiableList(parsed);
        return q;
    }

    private Query withOrder(int order) {
        if (orderBy != ORDER_NONE) throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        Query q = copy();
        q.orderBy = order;
        return q;
    }

    @NonNull
    public Query startAt(String value) {
        if (hasStart) throw new IllegalArgumentException("Can't call startAt() or equalTo() multiple times");
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        return q;
    }

    @NonNull
    public Query endAt(String value) {
        if (hasEnd) throw new IllegalArgumentException("Can't call endAt() or equalTo() multiple times");
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    @NonNull
    public Query equalTo(String value) {
        if (hasStart || hasEnd) {
            throw new IllegalArgumentException("Can't call equalTo() and startAt() or endAt() together");
        }
        return startAt(value).endAt(value);
    }

    @NonNull
    public Query limitToFirst(int limit) {
        return withLimit(limit, false);
    }

    @NonNull
    public Query limitToLast(int limit) {
        return withLimit(limit, true);
    }

    private Query withLimit(int n, boolean fromLast) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        if (limit != 0) throw new IllegalArgumentException("Can't call limit more than once");
        Query q = copy();
        q.limit = n;
        q.limitFromLast = fromLast;
        return q;
    }

    // --- Reading ---

    /** Delivers the current value now and after every change, on the main looper. */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        MemoryTree.addListener(this, listener, false);
        return listener;
    }

    /** Delivers the current value once, on the main looper. */
    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        MemoryTree.addListener(this, listener, true);
    }

    /** Removes the listener from this location (whatever query it was added with). */
    public void removeEventListener(@NonNull ValueEventListener listener) {
        MemoryTree.removeListener(path, listener);
    }

    /** The current value; the task completes on the main looper. */
    @NonNull
    public Task<DataSnapshot> get() {
        return MemoryTree.get(this);
    }

    @Override
    public String toString() {
        return "Query(" + Values.joinPath(path) + ")";
    }

    // --- Filtering, used by MemoryTree ---

    boolean isPlain() {
        return orderBy == ORDER_NONE && !hasStart && !hasEnd && limit == 0;
    }

    /**
     * What this query shows of the node at its location: the node itself for a plain location,
     * otherwise a map of the matching children in query order, or null when none match.
     */
    Object view(Object node) {
        if (isPlain()) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> row = (Map.Entry<String, Object>) e;
            if (inRange(row)) rows.add(row);
        }
        if (orderBy == ORDER_CHILD) {
            // The node is already in key order, and the sort is stable, so ties stay by key.
            rows.sort((a, b) -> Values.compareValues(orderValue(a.getValue()), orderValue(b.getValue())));
        }
        if (limit > 0 && rows.size() > limit) {
            rows = limitFromLast ? rows.subList(rows.size() - limit, rows.size()) : rows.subList(0, limit);
        }
        if (rows.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> row : rows) out.put(row.getKey(), row.getValue());
        return out;
    }

    private boolean inRange(Map.Entry<String, Object> row) {
        if (orderBy == ORDER_CHILD) {
            Object v = orderValue(row.getValue());
            if (hasStart && Values.compareValues(v, start) < 0) return false;
            return !hasEnd || Values.compareValues(v, end) <= 0;
        }
        String key = row.getKey();
        if (hasStart && (start == null || Values.compareKeys(key, (String) start) < 0)) return false;
        return !hasEnd || (end != null && Values.compareKeys(key, (String) end) <= 0);
    }

    private Object orderValue(Object child) {
        return Values.nodeAt(child, orderChild);
    }
}
