// A plain local stand-in for Firebase Auth: in-memory email/password accounts in this process,
// used by this project's tests and start; not the real SDK or service.
// Results and auth state listener calls are always delivered later on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();      // email -> password
    private final Map<String, FirebaseUser> users = new HashMap<>();    // email -> user
    private final AtomicInteger uidCounter = new AtomicInteger();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Firebase Auth rejects a password under six characters or a malformed email, and fails a
     * taken email with FirebaseAuthUserCollisionException. This stub accepts any password and
     * email and fails with a plain Exception.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final FirebaseUser user;
        synchronized (this) {
            if (users.containsKey(email)) {
                user = null;
            } else {
                user = new FirebaseUser("uid" + uidCounter.incrementAndGet(), email);
                users.put(email, user);
                passwords.put(email, password);
            }
        }
        if (user == null) {
            fail(source, "The email address " + email + " is already in use by another account.");
        } else {
            signInLater(source, user);
        }
        return source.getTask();
    }

    /**
     * Failures here are plain Exceptions, while Firebase Auth raises
     * FirebaseAuthInvalidUserException or FirebaseAuthInvalidCredentialsException.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final FirebaseUser user;
        final String error;
        synchronized (this) {
            user = users.get(email);
            if (user == null) {
                error = "There is no account for " + email + ".";
            } else if (!passwords.get(email).equals(password)) {
                error = "The password is wrong.";
            } else {
                error = null;
            }
        }
        if (error != null) {
            fail(source, error);
        } else {
            signInLater(source, user);
        }
        return source.getTask();
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        final boolean known;
        synchronized (this) {
            known = users.containsKey(email);
        }
        if (known) {
            post(() -> source.setResult(null));
        } else {
            fail(source, "There is no account for " + email + ".");
        }
        return source.getTask();
    }

    /** Clears the current user at once; the listeners are called later. */
    public void signOut() {
        currentUser = null;
        post(this::notifyListeners);
    }

    /** The listener is called later with the current state, and after every sign-in, sign-up and sign-out. */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void signInLater(final TaskCompletionSource<AuthResult> source, final FirebaseUser user) {
        post(() -> {
            currentUser = user;
            notifyListeners();
            source.setResult(() -> user);
        });
    }

    private static <T> void fail(final TaskCompletionSource<T> source, final String message) {
        post(() -> source.setException(new Exception(message)));
    }

    private void notifyListeners() {
        for (AuthStateListener l : listeners) {
            l.onAuthStateChanged(this);
        }
    }
}
