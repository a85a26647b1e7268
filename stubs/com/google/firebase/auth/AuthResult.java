// A plain local stand-in for Firebase Auth's sign-in result, used by this project's tests and start; not the real SDK.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
