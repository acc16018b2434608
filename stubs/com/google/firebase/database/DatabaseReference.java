// Replacement for Firebase Realtime Database (its server can't be had): the address of a node in the
// in-memory tree of FirebaseDatabase, and the writes and listeners there.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    final FirebaseDatabase database;
    final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void updateChildren(Map<String, Object> update) {
        database.write(path, update, true);
    }

    /**
     * Listeners are told here at once, on the calling thread and with no error; real Firebase
     * calls them later on the main thread, once the server has answered.
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        listener.onComplete(null, this);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, value, false);
        listener.onComplete(null, this);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(getKey(), database.valueAt(path)));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildEventListener(path, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }
}
