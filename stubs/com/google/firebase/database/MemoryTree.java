/*
 * Part of the stand-in for Firebase Realtime Database (not a class of the real library): the one
 * JSON tree of the process, its writes, and the listener registry.
 *
 * Writes are applied at once under a lock (any thread may write; the backend stand-in writes from
 * its HTTP threads). Task completions and listener deliveries are posted to the main looper, in
 * the order the writes happened. Listeners are kept by listener object, so removal works through
 * any reference or query to the same location.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class MemoryTree {

    private static final Object LOCK = new Object();

    /** The whole database: null when empty, otherwise an immutable key-ordered map. */
    private static Object root;

    private static final Map<ValueEventListener, List<Registration>> LISTENERS = new HashMap<>();

    private MemoryTree() {}

    /** One added listener at one query. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;
        /** The node and the view last delivered (or queued), to skip changes it does not see. */
        Object lastNode;
        Object lastView;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    // --- Reads ---

    static Task<DataSnapshot> get(Query query) {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        synchronized (LOCK) {
            DataSnapshot snapshot = new DataSnapshot(query.path, query.view(Values.nodeAt(root, query.path)));
            post(() -> source.setResult(snapshot));
        }
        return source.getTask();
    }

    static void addListener(Query query, ValueEventListener listener, boolean once) {
        Objects.requireNonNull(listener, "listener must not be null");
        synchronized (LOCK) {
            Registration reg = new Registration(query, listener, once);
            LISTENERS.computeIfAbsent(listener, k -> new ArrayList<>()).add(reg);
            reg.lastNode = Values.nodeAt(root, query.path);
            reg.lastView = query.view(reg.lastNode);
            deliver(reg, reg.lastView);
        }
    }

    /** Removes every registration of listener at path, whatever query it was added with. */
    static void removeListener(List<String> path, ValueEventListener listener) {
        Objects.requireNonNull(listener, "listener must not be null");
        synchronized (LOCK) {
            List<Registration> regs = LISTENERS.get(listener);
            if (regs == null) return;
            for (Iterator<Registration> it = regs.iterator(); it.hasNext(); ) {
                Registration reg = it.next();
                if (reg.query.path.equals(path)) {
                    reg.active = false;
                    it.remove();
                }
            }
            if (regs.isEmpty()) LISTENERS.remove(listener);
        }
    }

    // --- Writes ---

    /**
     * Applies all writes as one change: each raw value (null deletes) is normalised and replaces
     * what was at its path. Invalid values throw before anything is written.
     */
    static Task<Void> write(Map<List<String>, Object> writes) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
            nodes.put(e.getKey(), Values.normalize(e.getValue(), now, Values.joinPath(e.getKey())));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (LOCK) {
            Object tree = root;
            for (Map.Entry<List<String>, Object> e : nodes.entrySet()) {
                tree = Values.setAt(tree, e.getKey(), 0, e.getValue());
            }
            root = tree;
            notifyChanged();
            post(() -> source.setResult(null));
        }
        return source.getTask();
    }

    /** Queues a delivery for every live listener whose view changed. Called under LOCK. */
    private static void notifyChanged() {
        for (List<Registration> regs : LISTENERS.values()) {
            for (Registration reg : regs) {
                if (reg.once) continue;
                Object node = Values.nodeAt(root, reg.query.path);
                if (node == reg.lastNode) continue;
                reg.lastNode = node;
                Object view = reg.query.view(node);
                if (Objects.equals(view, reg.lastView)) continue;
                reg.lastView = view;
                deliver(reg, view);
            }
        }
    }

    private static void deliver(Registration reg, Object view) {
        DataSnapshot snapshot = new DataSnapshot(reg.query.path, view);
        post(() -> {
            synchronized (LOCK) {
                if (!reg.active) return;
                if (reg.once) {
                    reg.active = false;
                    List<Registration> regs = LISTENERS.get(reg.listener);
                    if (regs != null) {
                        regs.remove(reg);
                        if (regs.isEmpty()) LISTENERS.remove(reg.listener);
                    }
                }
            }
            reg.listener.onDataChange(snapshot);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // --- Test and start support ---

    static void reset() {
        synchronized (LOCK) {
            root = null;
            for (List<Registration> regs : LISTENERS.values()) {
                for (Registration reg : regs) reg.active = false;
            }
            LISTENERS.clear();
        }
    }
}
