/*
 * Part of the stand-in for Firebase Realtime Database (not a class of the real library): how the
 * in-memory tree stores, orders, copies and converts values.
 *
 * Stored nodes are immutable once placed in the tree: a leaf is a Long, Double, Boolean or String,
 * an inner node is a TreeMap in key order (never empty), and "no value" is null. Writes build new
 * maps along the written path instead of changing old ones, so a snapshot can hold a node without
 * copying it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    /**
     * Key order: keys that read as 32-bit integers come first, in numeric order, then all other
     * keys in string order.
     */
    static final Comparator<String> KEY_ORDER = Values::compareKeys;

    private Values() {}

    // --- Keys and paths ---

    static int compareKeys(String a, String b) {
        if (a.equals(b)) return 0;
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    /** The key as an int when it is written as one ("0", "42", "-7"; not "007" or "-0"). */
    static Integer intKey(String key) {
        int n = key.length();
        if (n == 0 || n > 11) return null;
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == n) return null;
        if (key.charAt(start) == '0' && (n - start > 1 || start == 1)) return null;
        for (int i = start; i < n; i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) return null;
        return (int) value;
    }

    /** Splits a slash path into checked segments; empty segments (extra slashes) are skipped. */
    static List<String> parsePath(String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString'");
        List<String> out = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            checkKey(segment, path);
            out.add(segment);
        }
        return out;
    }

    static void checkKey(String key, String context) {
        if (key == null || key.isEmpty()) {
            throw new DatabaseException("Invalid key: keys must be non-empty (in '" + context + "')");
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                throw new DatabaseException("Invalid key '" + key + "' in '" + context
                        + "': keys must not contain '/', '.', '#', '$', '[', ']' or control characters");
            }
        }
    }

    static String joinPath(List<String> path) {
        return path.isEmpty() ? "/" : "/" + String.join("/", path);
    }

    // --- Writing ---

    /**
     * The stored form of a written value: Integer/Short/Byte/Long become Long, Float/Double become
     * Double, Maps and Lists become key-ordered maps (lists keyed "0", "1", ...), null children
     * are dropped, an empty map or list is no value, and ServerValue.TIMESTAMP becomes now.
     */
    static Object normalize(Object value, long now, String where) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid number " + d + " at " + where);
            }
            return d;
        }
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (ServerValue.isTimestamp(value)) return now;
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be Strings, got " + e.getKey() + " at " + where);
                }
                String key = (String) e.getKey();
                checkKey(key, where);
                Object child = normalize(e.getValue(), now, where + "/" + key);
                if (child != null) node.put(key, child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i), now, where + "/" + i);
                if (child != null) node.put(String.valueOf(i), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Arrays are not stored, use a List instead (at " + where + ")");
        }
        throw new DatabaseException("The in-memory database stores only String, Boolean, Long, Integer, "
                + "Short, Byte, Double, Float, Map and List values; got " + value.getClass().getName()
                + " at " + where);
    }

    /** A new tree equal to root with value (already normalised; null deletes) placed at path. */
    @SuppressWarnings("unchecked")
    static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node)
                : new TreeMap<>(KEY_ORDER);
        String key = path.get(index);
        Object child = setAt(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    // --- Reading ---

    /**
     * A fresh, mutable copy for getValue(): a HashMap for an inner node, or an ArrayList when all
     * keys are non-negative integers and the largest is below twice the child count (gaps are
     * null), as Firebase does; leaves as they are.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean arrayLike = !map.isEmpty();
        for (Object key : map.keySet()) {
            Integer i = intKey((String) key);
            if (i == null || i < 0) {
                arrayLike = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (arrayLike && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(max + 1);
            for (int i = 0; i <= max; i++) list.add(null);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                list.set(Integer.parseInt((String) e.getKey()), toPlain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** getValue(Class) conversions. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        if (node == null) return null;
        if (type == Object.class) return (T) toPlain(node);
        if (type == String.class) {
            if (node instanceof String) return (T) node;
            throw failed(node, type);
        }
        if (type == Boolean.class) {
            if (node instanceof Boolean) return (T) node;
            throw failed(node, type);
        }
        if (type == Long.class) {
            if (node instanceof Long) return (T) node;
            if (node instanceof Double) {
                double d = (Double) node;
                if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) return (T) Long.valueOf((long) d);
                throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
            }
            throw failed(node, type);
        }
        if (type == Integer.class) {
            if (node instanceof Long || node instanceof Double) {
                double d = ((Number) node).doubleValue();
                if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                    return (T) Integer.valueOf(((Number) node).intValue());
                }
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + node);
            }
            throw failed(node, type);
        }
        if (type == Double.class) {
            if (node instanceof Long || node instanceof Double) {
                return (T) Double.valueOf(((Number) node).doubleValue());
            }
            throw failed(node, type);
        }
        if (type == Map.class) {
            if (node instanceof Map) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                    out.put((String) e.getKey(), toPlain(e.getValue()));
                }
                return (T) out;
            }
            throw failed(node, type);
        }
        throw new DatabaseException("The in-memory database converts only to String, Boolean, Long, "
                + "Integer, Double, Map and Object; asked for " + type.getName());
    }

    private static DatabaseException failed(Object node, Class<?> type) {
        String from = node instanceof Map ? "java.util.Map" : node.getClass().getName();
        return new DatabaseException("Failed to convert value of type " + from + " to " + type.getSimpleName());
    }

    // --- Ordering by child value ---

    /** null < false < true < numbers (ascending) < strings (string order) < inner nodes. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 3:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
