// Local in-memory stand-in for the Firebase Realtime Database used by this project's tests and start (not the real SDK).
package com.google.firebase.database;

import java.util.List;

/** A path plus an optional orderByChild key and equalTo value. */
public class Query {
    final List<String> path;
    final String orderBy;
    final String equalTo;

    Query(List<String> path, String orderBy, String equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equalTo);
    }

    /** Keeps only the children whose orderByChild value (or, without one, whose key) equals value. */
    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.register(new MemoryTree.Reg(this, listener, null, true));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.register(new MemoryTree.Reg(this, listener, null, false));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryTree.register(new MemoryTree.Reg(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryTree.unregister(path, listener);
    }
}
