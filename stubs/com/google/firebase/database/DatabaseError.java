/*
 * Stand-in for Firebase Realtime Database's DatabaseError: what ValueEventListener.onCancelled
 * receives. The in-memory database never cancels a listener, so callers only meet it if a test
 * builds one through the package.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message == null ? "Database error" : message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /** The error as an exception, for callers that show or rethrow it. */
    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
