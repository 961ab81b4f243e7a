/* Stand-in for Google Play services location (not served here; geofences are watched by a device service). */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the registered geofences and the pending intent to send for them.
 * Nothing watches them here; a test can read them back.
 */
public class GeofencingApi {

    private final List<Geofence> geofences = new ArrayList<>();
    private PendingIntent pendingIntent;

    GeofencingApi() {
    }

    /**
     * Registers the request's geofences (replacing any with the same request id) for the
     * pending intent. Needs a connected client and fine location permission.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
            GeofencingRequest request, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        LocationServices.checkPermission(client);
        for (Geofence geofence : request.getGeofences()) {
            removeById(geofence.getRequestId());
            geofences.add(geofence);
        }
        this.pendingIntent = pendingIntent;
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** Removes all geofences registered for the pending intent. Needs a connected client. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client,
            PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        if (pendingIntent.equals(this.pendingIntent)) {
            geofences.clear();
            this.pendingIntent = null;
        }
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The registered geofences. */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences);
    }

    /** The pending intent to send for the geofences, or null. */
    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    private void removeById(String requestId) {
        for (Iterator<Geofence> it = geofences.iterator(); it.hasNext(); ) {
            if (it.next().getRequestId().equals(requestId)) {
                it.remove();
            }
        }
    }
}
