// Stand-in for Firebase Realtime Database (not served here): an in-memory tree of nested
// TreeMaps; listener callbacks are always posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object data; // null, a leaf value or a TreeMap<String, Object>
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /**
     * Firebase's getInstance needs an initialized default FirebaseApp and throws without one; this
     * stub builds its tree with no setup.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void write(String path, Object value) {
        Object v = normalize(value);
        List<Registration> touched = new ArrayList<>();
        synchronized (this) {
            data = put(data, path.isEmpty() ? new String[0] : path.split("/"), 0, v);
            for (Registration r : registrations) {
                if (related(path, r.path)) touched.add(r);
            }
        }
        for (Registration r : touched) fire(r, true);
    }

    synchronized Object read(String path) {
        return copy(at(data, path));
    }

    static Object at(Object node, String path) {
        for (String s : path.split("/")) {
            if (!s.isEmpty()) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    void listenOnce(DatabaseReference ref, ValueEventListener listener) {
        fire(new Registration(ref.path, listener), false);
    }

    void listen(DatabaseReference ref, ValueEventListener listener) {
        Registration r = new Registration(ref.path, listener);
        synchronized (this) {
            registrations.add(r);
        }
        fire(r, true);
    }

    synchronized void unlisten(DatabaseReference ref, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(ref.path));
    }

    /**
     * Listeners here never get onCancelled, unlike Firebase, which cancels them when the server
     * denies the read.
     */
    private void fire(Registration r, boolean onlyIfRegistered) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (onlyIfRegistered && !registrations.contains(r)) return;
            }
            r.listener.onDataChange(new DataSnapshot(new DatabaseReference(this, r.path), read(r.path)));
        });
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object v) {
        if (i == segs.length) return v;
        if (!(node instanceof TreeMap)) {
            if (v == null) return node;
            node = new TreeMap<String, Object>();
        }
        TreeMap<String, Object> map = (TreeMap<String, Object>) node;
        Object child = put(map.get(segs[i]), segs, i + 1, v);
        if (child == null) map.remove(segs[i]); else map.put(segs[i], child);
        return map.isEmpty() ? null : map;
    }

    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) map.put(String.valueOf(e.getKey()), c);
            }
            return map.isEmpty() ? null : map;
        }
        // Lists and plain Java objects throw here, unlike the Firebase client, which stores lists
        // as index-keyed children and serializes objects by their fields and getters.
        throw new DatabaseException("Unsupported value type: " + v.getClass().getName());
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }
}
