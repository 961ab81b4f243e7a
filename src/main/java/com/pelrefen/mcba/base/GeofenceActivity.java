/*
 * Builds a read-only screen from the geofence values stored in the preferences file named by
 * Settings. No layout resource is used: a padded TextView is created in code and becomes the whole
 * content.
 */
package com.pelrefen.mcba.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the geofence of the last proxiblast, as saved in the shared preferences.
 */
public class GeofenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings set = Settings.getInstance();
        SharedPreferences prefs = getSharedPreferences(set.getPREF_NAME(), Context.MODE_PRIVATE);

        TextView view = new TextView(this);
        view.setPadding(32, 32, 32, 32);
        // Latitude and longitude are stored as the long bits of a double, so longBitsToDouble
        // turns them back. A missing key reads as 0 bits, which is 0.0, and a missing radius shows
        // as 0.0 m.
        view.setText(prefs.getString(set.getKEY_GEOFENCE_MSG(), "")
                + "\nlatitude: " + Double.longBitsToDouble(prefs.getLong(set.getKEY_GEOFENCE_LAT(), 0))
                + "\nlongitude: " + Double.longBitsToDouble(prefs.getLong(set.getKEY_GEOFENCE_LON(), 0))
                + "\nradius: " + prefs.getFloat(set.getKEY_GEOFENCE_RAD(), 0) + " m");
        setContentView(view);
    }
}
