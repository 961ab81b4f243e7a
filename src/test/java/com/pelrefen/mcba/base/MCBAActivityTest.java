/*
 * Robolectric tests of MCBAActivity run against the test host's local server. A plain launch must
 * store the server's settings in Settings and the shared preferences and show content. An id the
 * server rejects, or a 404 answer, must leave the launcher up with a "Failed to Initialize" alert.
 * A launcher intent with type "shop" must start a second MCBAActivity that loads the shop page.
 * Each test gets a fresh TestHost in setUp and closes it in tearDown.
 */
package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        // The base URL ends in a slash, so appending the mcba dir gives the push URL that the next
        // check compares.
        assertEquals("http://localhost:" + host.server.port() + "/", settings.getBaseUrl());
        assertEquals(settings.getBaseUrl() + settings.getMcbaDir(), settings.getPushUrl());
        SharedPreferences prefs = main.getSharedPreferences(settings.getPREF_NAME(), Context.MODE_PRIVATE);
        assertEquals("shop/", prefs.getString("shop_dir", null));
        // 48 is the id a plain launch ends up storing; the next test seeds 7, an id the server
        // does not accept.
        assertEquals(48, prefs.getInt("mcba_id", 0));
        assertTrue(MCBAActivity.running);
        assertTrue(main.findViewById(android.R.id.content) != null);
    }

    @Test
    public void anMcbaIdTheServerDoesNotKnowOrAnErrorStatusShowsFailedToInitialize() throws Exception {
        // commit() writes synchronously, so the seeded id 7 is already stored when the activity
        // starts and reads it.
        host.app.getSharedPreferences(Settings.getInstance().getPREF_NAME(), Context.MODE_PRIVATE).edit()
                .putInt("mcba_id", 7).commit();
        MCBAActivity launcher = host.start(Robolectric.buildActivity(MCBAActivity.class)).get();

        // The alert appears asynchronously, so its count is polled. The sleep and idle then give
        // any late start of a follow-up activity a chance to happen before the negative checks.
        TestHost.waitFor(() -> failedToInitialize() == 1);
        Thread.sleep(300);
        TestHost.idle();
        // the alert stays up: no main screen is opened without the server's settings
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The dialog count must reach 2 because the first alert is still among the shown dialogs.
        Settings.getInstance().setProxyUrl(host.url("nothing.php")); // the server answers 404
        MCBAActivity again = host.start(Robolectric.buildActivity(MCBAActivity.class)).get();
        TestHost.waitFor(() -> failedToInitialize() == 2);
        assertFalse(again.isFinishing());
    }

    /**
     * Counts every AlertDialog shown so far in this test with this title, whether or not it is
     * still showing; String.valueOf keeps a null title from throwing.
     */
    private static long failedToInitialize() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Failed to Initialize".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void theLaunchersTypeShopOpensTheShopPage() {
        Intent intent = new Intent(host.app, MCBAActivity.class).putExtra("type", "shop");
        MCBAActivity launcher = host.start(Robolectric.buildActivity(MCBAActivity.class, intent)).get();
        // The hand-off happens asynchronously; peek leaves the intent queued, so
        // getNextStartedActivity can still take it.
        TestHost.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("shop", next.getStringExtra("type"));

        // Starting the forwarded intent checks the receiving side: with type "shop" the web view
        // loads the server's shop/ directory, the same value the first test finds stored as
        // shop_dir.
        MCBAActivity shop = host.start(Robolectric.buildActivity(MCBAActivity.class, next)).get();
        assertEquals(host.url("shop/"), shadowOf(TestHost.webView(shop)).getLastLoadedUrl());
    }
}
