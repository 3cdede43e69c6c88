/*
 * Stand-in for Firebase Realtime Database's ServerValue: the TIMESTAMP placeholder. Wherever it
 * appears in a written value, the in-memory database stores the write time
 * (System.currentTimeMillis()) as a Long.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {}

    /** True for a map that is the TIMESTAMP placeholder (by content, so copies count too). */
    static boolean isTimestamp(Object value) {
        return value instanceof Map && TIMESTAMP.equals(value);
    }
}
