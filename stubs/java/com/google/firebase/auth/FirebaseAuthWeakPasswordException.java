/* Stand-in for Firebase Authentication (not served here; needs Google's servers): a password that is too short. */
package com.google.firebase.auth;

/** Account creation failed because the password is too weak. */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthException {

    public FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
