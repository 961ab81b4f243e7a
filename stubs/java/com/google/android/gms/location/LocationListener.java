/* Stand-in for Google Play services location (not served here; location comes from a device service). */
package com.google.android.gms.location;

import android.location.Location;

/** Told about each new location. */
public interface LocationListener {

    void onLocationChanged(Location location);
}
