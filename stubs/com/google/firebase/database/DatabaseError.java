// Replacement for Firebase Realtime Database (its server can't be had): the in-memory tree never fails,
// so nothing makes an error; the type is what listeners are given.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
