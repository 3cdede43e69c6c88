/*
 * Stand-in for Firebase Realtime Database's ValueEventListener: receives the whole value at a
 * location (or a query's filtered view of it), on the main thread.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
