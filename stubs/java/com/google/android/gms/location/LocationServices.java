/* Stand-in for Google Play services location (not served here; location comes from a device service). */
package com.google.android.gms.location;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** Entry point to geofences and the fused location provider. */
public final class LocationServices {

    /** The API to add to a GoogleApiClient for location services. */
    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    /** Keeps the registered geofences. */
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    /** Keeps the last location and the location listeners. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /** Throws SecurityException unless the client's app may use fine location. */
    static void checkPermission(GoogleApiClient client) {
        if (client.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ACCESS_FINE_LOCATION is needed for location services.");
        }
    }
}
