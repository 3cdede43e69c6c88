/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a location in the process-wide
 * in-memory tree (see MemoryTree), which it reads as a Query and writes to.
 *
 * Writes change the tree at once, from any thread; the returned task completes, and listeners
 * hear of the change, on the main looper. A null value, an empty map and an empty list delete;
 * removing a node's last child removes the node. ServerValue.TIMESTAMP becomes the write time.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** A reference to a child; the path may hold slashes ("a/b/c"). */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> full = new ArrayList<>(path);
        full.addAll(Values.parsePath(pathString));
        return new DatabaseReference(full);
    }

    /** A child at a new unique, time-ordered key. Nothing is written. */
    @NonNull
    public DatabaseReference push() {
        return child(PushKeys.next());
    }

    /** The last part of the path, null for the root. */
    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @NonNull
    public DatabaseReference getRoot() {
        return new DatabaseReference(Collections.emptyList());
    }

    /** Replaces the value here (null deletes). */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return MemoryTree.write(Collections.singletonMap(path, value));
    }

    /** Deletes the value here. */
    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Replaces the value at each key's path (relative to this location, slashes allowed; null
     * deletes), all as one change. No path may lie inside another.
     */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        if (update == null) throw new NullPointerException("Can't pass null for argument 'update'");
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Values.parsePath(e.getKey()));
            for (List<String> other : writes.keySet()) {
                if (startsWith(full, other) || startsWith(other, full)) {
                    throw new DatabaseException("Path '" + Values.joinPath(other) + "' and '"
                            + Values.joinPath(full) + "' overlap in one updateChildren call");
                }
            }
            writes.put(full, e.getValue());
        }
        return MemoryTree.write(writes);
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    @Override
    public String toString() {
        return "DatabaseReference(" + Values.joinPath(path) + ")";
    }
}
