/* Stand-in for Google Play services location (not served here; geofences are watched by a device service). */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * A geofence transition or error, read from the intent sent to the app's pending intent.
 * Whoever stands in for the location service fills the extras below.
 */
public class GeofencingEvent {

    /** Int extra: one of Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** Int extra: a GeofenceStatusCodes error code, when something went wrong. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int errorCode;
    private final int transition;

    private GeofencingEvent(int errorCode, int transition) {
        this.errorCode = errorCode;
        this.transition = transition;
    }

    /** The event in the intent; null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    /** True when the intent carries an error code. */
    public boolean hasError() {
        return errorCode != -1;
    }

    /** The error code, or -1 when there is none. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The transition, or -1 when there is none. */
    public int getGeofenceTransition() {
        return transition;
    }
}
