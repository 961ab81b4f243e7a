/*
 * Checks two Settings rules under Robolectric: the device name built from the shadowed
 * manufacturer and model, and the display name read from the shared preferences file that Settings
 * names.
 */
package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Settings rules the sign-in and rewards tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void deviceNameCapitalizesTheMakerAndNamesItOnce() {
        Settings settings = Settings.getInstance();
        // A lower-case maker comes back with its first letter capitalized and the model appended
        // after a space.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertEquals("Samsung SM-G960F", settings.getDeviceName());
        // The model here already begins with the maker, in a different case, so the expected name
        // holds the maker once rather than twice.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel 8");
        assertEquals("Google Pixel 8", settings.getDeviceName());
    }

    @Test
    public void displayNameWithoutLastNameIsTheFirstNameAlone() {
        Context app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance();
        // Only first_name is written; commit stores it before the read below, and the missing last
        // name leaves no trailing space.
        app.getSharedPreferences(settings.getPREF_NAME(), Context.MODE_PRIVATE).edit()
                .putString("first_name", "Ada").commit();
        assertEquals("Ada", settings.getDisplayName(app));
    }
}
