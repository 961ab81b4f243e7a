package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.google.firebase.auth.FirebaseAuth;
import com.pelrefen.mcba.base.chat.ChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class McbaWebViewTest {

    private TestHost host;
    private MCBAActivity main;
    private McbaWebView view;

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.getInstance().signOut();
        host = new TestHost();
        main = host.launch().get();
        view = (McbaWebView) main.getFragmentManager().findFragmentByTag("mcba_fragment").getView();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private boolean click(String url) {
        return TestHost.followLink(main, url);
    }

    @Test
    public void screenLinksOpenTheirScreens() {
        ShadowActivity screen = shadowOf(main);
        Map<String, Class<?>> links = Map.of("mcba://chat", ChatActivity.class, "mcba://rewards",
                RewardsActivity.class, "mcba://geofence", GeofenceActivity.class, "mcba://shop", MCBAActivity.class);
        // Map.of has no fixed order, but each intent is taken before the next click, so the order
        // does not matter.
        for (Map.Entry<String, Class<?>> link : links.entrySet()) {
            assertTrue(link.getKey(), click(link.getKey()));
            Intent next = screen.getNextStartedActivity();
            assertEquals(link.getValue().getName(), next.getComponent().getClassName());
            if (link.getValue() == MCBAActivity.class) {
                assertEquals("shop", next.getStringExtra("type"));
            }
        }

        // With an empty shop dir the shop link returns false and starts nothing.
        Settings.getInstance().setShopDir(""); // a business without a shop
        assertFalse(click("mcba://shop"));
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void unknownCommandsAndLocalLinksStayInThePageOthersGoOutside() {
        // Unknown commands, relative paths, fragments and local file URLs all return false and
        // start no activity.
        assertFalse(click("mcba://teleport"));
        assertFalse(click("/menu/2"));
        assertFalse(click("#specials"));
        assertFalse(click("file://" + main.getExternalFilesDir(null) + "/www/menu.html"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // An outside https link starts ACTION_VIEW with the URL as its data.
        assertTrue(click("https://example.com/opening-hours"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://example.com/opening-hours"), out.getData());
    }

    @Test
    public void localPagesReachNoOtherOriginAndABadCertificateIsRefused() {
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());

        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.com/"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both buttons are tapped, yet the handler must record only "cancel": no choice lets the
        // page go on.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // whatever the user taps
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void thePagesDeviceBridge() throws Exception {
        host.completeDownloads();
        McbaWebView.McbaJSInterface device = view.getJsInterface();

        device.showToast("Added to your order");
        assertEquals("Added to your order", ShadowToast.getTextOfLatestToast());

        // Once the template root is set, onMcbaReady loads MCBA.load(0) into the page.
        device.setTemplateRoot("default");
        device.onMcbaReady();
        TestHost.idle();
        assertEquals("javascript:MCBA.load(0)", shadowOf(view).getLastLoadedUrl());

        view.refresh();
        TestHost.idle();
        // refresh passes the config as the only argument of refreshFromBackEnd; stripping the
        // prefix and the closing parenthesis leaves JSON.
        String js = shadowOf(view).getLastLoadedUrl();
        String call = "javascript:refreshFromBackEnd(";
        assertTrue(js, js.startsWith(call) && js.endsWith(")"));
        JSONObject config = new JSONObject(js.substring(call.length(), js.length() - 1));
        // the template's colours, not the site's (#1565c0)
        assertEquals("#2e7d32", new JSONObject(config.getJSONObject("options").getString("base_color"))
                .getString("value"));

        device.exit();
        // exit finishes the main activity.
        assertTrue(main.isFinishing());
    }
}
