/* Stand-in for Firebase Authentication (not served here; needs Google's servers): an account kept in memory. */
package com.google.firebase.auth;

import android.net.Uri;

/** An account known to {@link FirebaseAuth}. */
public class FirebaseUser {

    private final String uid;
    private final String email;
    private String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    /** The account's unique id. */
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The name from a Google account; null for an email and password account. */
    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** No photos are kept here, so always null. */
    public Uri getPhotoUrl() {
        return null;
    }
}
