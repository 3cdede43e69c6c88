/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry to one in-memory JSON
 * tree shared by the whole process (no server, no disk). Unlike the real one it does not need an
 * initialised FirebaseApp.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** A reference to the root. */
    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }

    /**
     * Test and start support, not part of Firebase: empties the whole tree and drops every
     * listener (deliveries already queued for them are not made). Tasks already handed out still
     * complete.
     */
    public static void reset() {
        MemoryTree.reset();
    }
}
