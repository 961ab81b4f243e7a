/* Stand-in for Firebase Authentication (not served here; needs Google's servers): makes Google credentials. */
package com.google.firebase.auth;

/** Turns the tokens of a Google sign-in into a credential for {@link FirebaseAuth}. */
public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /**
     * A credential for the Google account the id token belongs to.
     * The access token is not needed here and is ignored.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
