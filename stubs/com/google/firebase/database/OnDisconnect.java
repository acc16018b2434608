// Replacement for Firebase Realtime Database (its server can't be had): writes kept until the connection drops.
package com.google.firebase.database;

public class OnDisconnect {

    private final DatabaseReference reference;

    OnDisconnect(DatabaseReference reference) {
        this.reference = reference;
    }

    public void removeValue() {
        reference.database.onDisconnect(reference);
    }
}
