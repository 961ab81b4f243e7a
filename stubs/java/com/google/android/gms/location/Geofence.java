/* Stand-in for Google Play services location (not served here; geofences are watched by a device service). */
package com.google.android.gms.location;

/** A circle on the map; the app is told when the device enters or leaves it. */
public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expirationDuration = builder.expirationDuration;
    }

    /** Builds a geofence; the request id, region and transition types must be set. */
    public static class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean regionSet;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** The centre in degrees and the radius in metres. */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            regionSet = true;
            return this;
        }

        /** How long the geofence lasts, in milliseconds. */
        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        /** Which of the GEOFENCE_TRANSITION_ flags to report. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null || !regionSet || transitionTypes == 0) {
                throw new IllegalArgumentException(
                        "A geofence needs a request id, a region and transition types.");
            }
            return new Geofence(this);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** The lifetime in milliseconds. */
    public long getExpirationDuration() {
        return expirationDuration;
    }
}
