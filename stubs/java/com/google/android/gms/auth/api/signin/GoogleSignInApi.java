/* Stand-in for Google Sign-In of Play services (not served here; the account picker is a device service). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Starts a Google sign-in and reads its result. The account picker is not rebuilt here:
 * whoever plays it answers the sign-in intent with a data intent carrying the extras below.
 */
public class GoogleSignInApi {

    /** Action of the sign-in intent; no activity here answers it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    /** String extra: the Google account id. Required for an account. */
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID";
    /** String extra: the account's email address. Required for an account. */
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_EMAIL";
    /** String extra: the account's display name. */
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME";
    /** String extra: the id token, needed to sign in to Firebase with the account. */
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.EXTRA_ID_TOKEN";

    public GoogleSignInApi() {
    }

    /** The intent that starts the account picker. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Reads the account from the picker's answer. No answer fails with SIGN_IN_REQUIRED,
     * and an answer without an account with ERROR.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null,
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account was picked."));
        }
        String id = data.getStringExtra(EXTRA_ID);
        String email = data.getStringExtra(EXTRA_EMAIL);
        if (id == null || email == null) {
            return new GoogleSignInResult(null,
                    new Status(CommonStatusCodes.ERROR, "The answer holds no account."));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, email,
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN));
        GoogleSignInAccount.remember(account);
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }

    /** Signs the Google account out of the client; fails when the client is not connected. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        int code = client.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.API_NOT_CONNECTED;
        return new PendingResult<Status>(new Status(code));
    }
}
