// Local in-memory stand-in for the Firebase Realtime Database used by this project's tests and start (not the real SDK).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    // Push keys: 8 chars of time then 12 chars of an ever-growing counter, in an ASCII-sorted
    // alphabet, so keys sort in the order they were made.
    private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastTime;
    private static long counter = new Random().nextLong() >>> 4;

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    /** A reference below this one; the path may hold '/'. */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(MemoryTree.split(pathString));
        return new DatabaseReference(Collections.unmodifiableList(p));
    }

    /** A child with a new unique key; nothing is written. */
    public DatabaseReference push() {
        return child(nextKey());
    }

    /** The last path segment, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("", value);
        return MemoryTree.write(this, m, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Keys may be paths relative to this reference; all of them apply as one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return MemoryTree.write(this, update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        MemoryTree.write(this, update, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    private static synchronized String nextKey() {
        long t = Math.max(System.currentTimeMillis(), lastTime);
        lastTime = t;
        long n = ++counter;
        char[] k = new char[20];
        for (int i = 7; i >= 0; i--, t >>>= 6) k[i] = CHARS.charAt((int) (t & 63));
        for (int i = 19; i >= 8; i--, n >>>= 6) k[i] = CHARS.charAt((int) (n & 63));
        return new String(k);
    }
}
