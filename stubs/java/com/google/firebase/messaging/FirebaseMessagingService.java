/* Stand-in for Firebase Cloud Messaging (not served here; needs Google's servers): the service that gets pushes. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that is handed push messages; override {@link #onMessageReceived}. */
public class FirebaseMessagingService extends Service {

    /** Not bound to. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each push message. Does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
