/* Stand-in for Google Sign-In of Play services (not served here): a signed-in Google account. */
package com.google.android.gms.auth.api.signin;

import java.util.HashMap;
import java.util.Map;

/**
 * A Google account picked in a sign-in. Accounts with an id token are remembered by it,
 * so that a credential made from the token can be traced back to the account.
 */
public class GoogleSignInAccount {

    private static final Map<String, GoogleSignInAccount> BY_ID_TOKEN = new HashMap<>();

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    /** Remembers the account by its id token, if it has one. */
    static synchronized void remember(GoogleSignInAccount account) {
        if (account.idToken != null) {
            BY_ID_TOKEN.put(account.idToken, account);
        }
    }

    /** The account a sign-in handed out with this id token, or null. */
    public static synchronized GoogleSignInAccount findByIdToken(String idToken) {
        return idToken == null ? null : BY_ID_TOKEN.get(idToken);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
