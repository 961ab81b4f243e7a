/* Stand-in for Firebase Authentication (not served here; needs Google's servers): why an account call failed. */
package com.google.firebase.auth;

/** A failed sign-in or account creation; the message says why. */
public class FirebaseAuthException extends Exception {

    public FirebaseAuthException(String message) {
        super(message);
    }
}
