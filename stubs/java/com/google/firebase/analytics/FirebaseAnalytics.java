/* Stand-in for Firebase Analytics (not served here; needs Google's servers): events are dropped. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/** Takes usage events; nothing is recorded here. */
public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    /** The one instance for the app. */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Does nothing. */
    public void logEvent(String name, Bundle params) {
    }
}
