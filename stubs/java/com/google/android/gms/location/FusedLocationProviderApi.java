/* Stand-in for Google Play services location (not served here; location comes from a device service). */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands out the last known location and passes new locations to listeners.
 * Locations come from {@link #deliverLocation}, standing in for the device.
 */
public class FusedLocationProviderApi {

    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Location lastLocation;

    FusedLocationProviderApi() {
    }

    /** The last location delivered, or null. Needs fine location permission. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationServices.checkPermission(client);
        return lastLocation;
    }

    /** Passes each new location to the listener. Needs fine location permission. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        LocationServices.checkPermission(client);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Stops passing new locations to the listener. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
    }

    /** A new location of the device: kept as the last one and passed to the listeners. */
    public void deliverLocation(Location location) {
        lastLocation = location;
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
