/* Stand-in for Firebase Authentication (not served here; needs Google's servers): the result of a sign-in. */
package com.google.firebase.auth;

/** The result of a successful sign-in or account creation. */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
