// Stand-in for Firebase Realtime Database's DatabaseError (not served here); the in-memory
// database never cancels, so only callers that build one themselves see it.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
