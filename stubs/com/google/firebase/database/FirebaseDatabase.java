// Local in-memory stand-in for the Firebase Realtime Database used by this project's tests and start (not the real SDK).
package com.google.firebase.database;

import java.util.Collections;

/** One process-wide tree (kept in {@link MemoryTree}); every reference sees the same data. */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }
}
