/* Stand-in for Google Sign-In of Play services (not served here): how a sign-in ended. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** How a Google sign-in ended: a status and, on success, the account. */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    /** True when an account was signed in. */
    public boolean isSuccess() {
        return status.isSuccess() && account != null;
    }

    /** The account, or null when the sign-in failed. */
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}
