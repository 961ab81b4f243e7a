/* Stand-in for Firebase Instance ID (not served here; needs Google's servers): one token made on this device. */
package com.google.firebase.iid;

import java.util.UUID;

/** Identifies this install of the app for push messages. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    /** The one instance for the app. */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token of this install; the same every time it is asked. */
    public String getToken() {
        return token;
    }
}
