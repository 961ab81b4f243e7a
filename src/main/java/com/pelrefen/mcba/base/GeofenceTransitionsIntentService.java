/*
 * Handles each geofence event intent on the IntentService worker thread. It decodes the event,
 * logs and drops errors and any transition other than enter or exit, then posts a notification.
 * The notification's title and text come from the intent's "title" and "message" extras.
 * GeofenceErrorMessages supplies the text for the error log.
 */
package com.pelrefen.mcba.base;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions of a proxiblast and posts its message as a notification.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitions";
    /**
     * A fixed id, so each new transition replaces the notification this service posted before
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2;

    public GeofenceTransitionsIntentService() {
        // The name is only used to label the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, event.getErrorCode()));
            return;
        }

        int transition = event.getGeofenceTransition();
        // Dwell and any other transition type are logged and ignored, so only crossing into or out
        // of the fence notifies.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.e(TAG, "Invalid transition type: " + transition);
            return;
        }

        String message = intent.getStringExtra("message");
        // No content intent is set, so tapping the notification opens nothing; setAutoCancel makes
        // the tap dismiss it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big))
                .setColor(Color.GREEN)
                .setContentTitle(intent.getStringExtra("title"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
