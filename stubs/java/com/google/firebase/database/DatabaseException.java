// Stand-in for Firebase Realtime Database: the exception of a failed database operation.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
