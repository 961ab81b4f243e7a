package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MCBAActivityTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launchStoresTheServersSettingsAndShowsTheWebView() {
        MCBAActivity main = host.launch().get();

        Settings settings = Settings.getInstance();
        assertEquals("http://localhost:" + host.server.port() + "/", settings.getBaseUrl());
        assertEquals(settings.getBaseUrl() + settings.getMcbaDir(), settings.getPushUrl());
        SharedPreferences prefs = main.getSharedPreferences(settings.getPREF_NAME(), Context.MODE_PRIVATE);
        assertEquals("shop/", prefs.getString("shop_dir", null));
        assertEquals(48, prefs.getInt("mcba_id", 0));
        assertTrue(MCBAActivity.running);
        assertTrue(main.findViewById(android.R.id.content) != null);
    }
}
