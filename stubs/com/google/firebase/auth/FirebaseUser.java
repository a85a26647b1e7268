// A plain local stand-in for Firebase Auth's user (an in-memory account), used by this project's tests and start; not the real SDK.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Null until set by updateProfile. */
    public String getDisplayName() {
        return displayName;
    }

    /** Sets the display name later on the main thread, then completes the task. */
    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseAuth.post(() -> {
            displayName = request.getDisplayName();
            source.setResult(null);
        });
        return source.getTask();
    }
}
