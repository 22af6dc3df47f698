// Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): a path in
// the in-memory tree.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {
    private static final AtomicLong pushCount = new AtomicLong();
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** A child with a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(String.format("-%013d%06d", System.currentTimeMillis(), pushCount.incrementAndGet()));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // Everything is already local, so there is nothing to keep synchronized.
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * Writes the value (a map becomes child nodes) here, replacing what was there; null or an
     * empty map deletes it.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null || value instanceof Map && ((Map<?, ?>) value).isEmpty()) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], copy(value));
            }
        }
    }

    /** The value stored here (maps for nodes with children), or null. */
    public Object getValue() {
        synchronized (database) {
            Object node = database.root;
            for (String key : path.split("/")) {
                if (!(node instanceof Map)) return null;
                node = ((Map<?, ?>) node).get(key);
            }
            return node;
        }
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copy;
    }
}
