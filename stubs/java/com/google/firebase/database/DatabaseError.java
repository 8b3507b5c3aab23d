// Stand-in for Firebase Realtime Database: why a read or write of the local JSON tree failed.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final String mMessage;

    private DatabaseError(String message) {
        mMessage = message;
    }

    @NonNull
    public static DatabaseError fromException(@NonNull Throwable e) {
        return new DatabaseError(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }
}
