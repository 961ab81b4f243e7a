/* Stand-in for Google Play services location (not served here; geofences are watched by a device service). */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Geofences to register together, and whether to report being inside one at once. */
public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
    }

    /** Builds a request of one or more geofences. */
    public static class Builder {

        private final List<Geofence> geofences = new ArrayList<>();

        /** Reporting at once is left to the device's location service, which is not rebuilt. */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("A geofencing request needs a geofence.");
            }
            return new GeofencingRequest(geofences);
        }
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }
}
