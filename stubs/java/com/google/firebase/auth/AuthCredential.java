/* Stand-in for Firebase Authentication (not served here; needs Google's servers): proof of an outside account. */
package com.google.firebase.auth;

/** A token from an outside sign-in provider, handed to {@link FirebaseAuth#signInWithCredential}. */
public class AuthCredential {

    private final String provider;
    private final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    String getIdToken() {
        return idToken;
    }
}
