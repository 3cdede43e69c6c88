/*
 * Stand-in for Firebase Realtime Database's DatabaseException: the unchecked exception the
 * database stand-in throws for values or paths it cannot store and for snapshot values read as a
 * type they do not convert to.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
