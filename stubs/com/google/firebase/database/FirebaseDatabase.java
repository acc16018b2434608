// Replacement for Firebase Realtime Database (its server can't be had): one in-memory tree of maps. A write
// replaces the changed nodes with copies, so each child listener compares its node before and after and is told
// of each child added, changed or removed. goOffline() is the host's event that the connection drops.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private Object root;
    private final List<Object[]> childListeners = new ArrayList<>(); // { path, ChildEventListener }
    private final List<DatabaseReference> removeOnDisconnect = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public synchronized void goOffline() {
        for (DatabaseReference reference : removeOnDisconnect)
            write(reference.path, null, false);
        removeOnDisconnect.clear();
    }

    synchronized void onDisconnect(DatabaseReference reference) {
        removeOnDisconnect.add(reference);
    }

    synchronized Object valueAt(String path) {
        return valueAt(root, path);
    }

    synchronized void write(String path, Object value, boolean merge) {
        Object before = root;
        if (merge) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                root = put(root, keys(path + "/" + entry.getKey()), 0, entry.getValue());
        } else {
            root = put(root, keys(path), 0, value);
        }
        // Child listeners are told synchronously, on the writer's thread and under this object's
        // lock; real Firebase raises its events asynchronously on the main thread.
        for (Object[] registration : new ArrayList<>(childListeners)) {
            String listened = (String) registration[0];
            tellChanges(children(valueAt(before, listened)), children(valueAt(listened)), (ChildEventListener) registration[1]);
        }
    }

    synchronized void addChildEventListener(String path, ChildEventListener listener) {
        childListeners.add(new Object[]{path, listener});
        tellChanges(new TreeMap<>(), children(valueAt(path)), listener);
    }

    synchronized void removeChildEventListener(String path, ChildEventListener listener) {
        childListeners.removeIf(registration -> registration[0].equals(path) && registration[1] == listener);
    }

    private static Object valueAt(Object node, String path) {
        for (String key : keys(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static void tellChanges(TreeMap<String, Object> before, TreeMap<String, Object> after, ChildEventListener listener) {
        for (Map.Entry<String, Object> child : before.entrySet())
            if (!after.containsKey(child.getKey()))
                listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
        for (Map.Entry<String, Object> child : after.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            if (!before.containsKey(child.getKey()))
                listener.onChildAdded(snapshot, after.lowerKey(child.getKey()));
            else if (!before.get(child.getKey()).equals(child.getValue()))
                listener.onChildChanged(snapshot, after.lowerKey(child.getKey()));
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        // Children are ordered here by plain string comparison, so previousChildKey puts "10"
        // before "9"; real Firebase orders keys that are 32-bit integers numerically, ahead of the
        // other keys.
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    // The node with value at keys[i..], as a copy: nulls and empty maps are no node, whole numbers are Longs.
    private static Object put(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size())
            return normalized(value);
        TreeMap<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(keys.get(i)), keys, i + 1, value);
        if (child == null)
            copy.remove(keys.get(i));
        else
            copy.put(keys.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalized(Object value) {
        if (value instanceof Map) {
            Object node = null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                node = put(node, Collections.singletonList(String.valueOf(entry.getKey())), 0, entry.getValue());
            return node;
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value))
            return ((Double) value).longValue();
        return value;
    }
}
