/*
 * Robolectric tests of McbaFirebaseMessagingService that feed pushes to onMessageReceived and
 * check the results through shadows. An update push must enqueue downloads. A promoblast must show
 * an alert or a notification, depending on whether the main screen is running or stopped. A
 * proxiblast must register a geofence and store a message that GeofenceActivity reads back, and it
 * must notify on entering the fence; without permission it asks on screen or through notification
 * 123. Helpers build the proxiblast data, run GeofenceTransitionsIntentService on an intent, and
 * look up notifications by id, started activities by class and alerts by message. Pushes idle the
 * main looper so that posted work runs before the assertions.
 */
package com.pelrefen.mcba.base;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrefen.mcba.base.connection.JsonWebbConnection;
import com.pelrefen.mcba.base.permissions.PermissionActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class McbaFirebaseMessagingServiceTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The offer text sent with every proxiblast; the geofence page and the transition notification
     * must both show it unchanged.
     */
    private static final String OFFER = "Coffee -20% here";

    private TestHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        app = host.app;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void updatePushDownloadsConfigAndSitemapAgain() throws Exception {
        // completeDownloads finishes the launch's own fetches, so the request count taken next
        // leaves them out.
        host.launch();
        host.completeDownloads();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        int before = dm.getRequestCount();

        // A "launch" push must enqueue exactly two requests, the config first and then the
        // sitemap, as the index checks below expect.
        push(Map.of("type", "launch"), null);

        assertEquals(before + 2, dm.getRequestCount());
        assertTrue(shadowOf(dm.getRequest(before)).getUri().toString().endsWith("/app_config.json"));
        assertTrue(shadowOf(dm.getRequest(before + 1)).getUri().toString().endsWith("/sitemap.php"));
    }

    @Test
    public void promoblastOnRunningMainScreenShowsAlert() {
        host.launch();
        push(Map.of("type", "promoblast", "message", "Two for one today"), null);
        assertTrue(alertShown("Two for one today"));
        // Id 1 is where promoblasts post when they are not shown as an alert, so it must stay
        // empty here.
        assertNull(notification(1));
    }

    @Test
    public void promoblastInBackgroundPostsNotificationThatOpensTheAlert() {
        // A push with a notification body but no data is posted as notification 1 carrying that
        // body as its text.
        push(null, "Sale ends tonight");
        assertEquals("Sale ends tonight", text(notification(1)));

        // the app is not running: the notification starts it, and the main screen shows the message
        push(Map.of("type", "promoblast", "message", "Happy hour at 5"), null);
        // A new promoblast replaces notification 1, so its content intent is read after the push;
        // the saved intent names MCBAActivity and the action mcba.promoblast.
        Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(MCBAActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mcba.promoblast", open.getAction());
        assertFalse(alertShown("Happy hour at 5"));
        // Launching with that intent shows the alert; pausing and stopping afterwards leaves a
        // stopped main screen for the next push.
        host.launch(open).pause().stop();
        assertTrue(alertShown("Happy hour at 5"));

        // the main screen is stopped: its notification opens it with the message
        push(Map.of("type", "promoblast", "message", "Last call"), null);
        // While the main screen is stopped, the message again goes to notification 1 rather than
        // straight to an alert.
        host.start(Robolectric.buildActivity(MCBAActivity.class,
                shadowOf(notification(1).contentIntent).getSavedIntent()));
        assertTrue(alertShown("Last call"));
    }

    @Test
    public void proxiblastRegistersGeofenceThatNotifiesAndShowsOnGeofencePage() {
        shadowOf(app).grantPermissions(FINE);
        MCBAActivity main = host.launch().get();
        // Only latitude and expires differ from proxiblastData. Expires "2" is in hours: 2 ×
        // 3600000 ms = 7200000 ms, checked below.
        proxiblast("48.8584", "2");

        List<Geofence> fences = LocationServices.GeofencingApi.getGeofences();
        assertEquals(1, fences.size());
        Geofence fence = fences.get(0);
        assertEquals(48.8584, fence.getLatitude(), 0);
        assertEquals(2.2945, fence.getLongitude(), 0);
        // The radius string "150.5" keeps its fraction as a float.
        assertEquals(150.5f, fence.getRadius(), 0);
        assertEquals(2 * 3600000L, fence.getExpirationDuration());

        // the page reads the geofence back from the shared preferences
        assertTrue(TestHost.followLink(main, "mcba://geofence"));
        GeofenceActivity page = host.start(Robolectric.buildActivity(GeofenceActivity.class,
                nextStarted(GeofenceActivity.class))).get();
        TextView shown = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The page shows the message, then latitude, longitude and radius in metres, each on its
        // own line.
        assertEquals(OFFER + "\nlatitude: 48.8584\nlongitude: 2.2945\nradius: 150.5 m", shown.getText().toString());

        // The pending intent given to the geofencing API is read back, so the transition intents
        // carry what the system would deliver.
        Intent sent = shadowOf(LocationServices.GeofencingApi.getPendingIntent()).getSavedIntent();
        Intent enter = new Intent(sent).putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
        // An intent carrying error code 1000 must post nothing. The valid enter transition then
        // posts on id 2, apart from the promoblast id 1.
        transition(new Intent(enter).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        assertNull(notification(2));
        transition(enter);
        assertEquals("MCBA", notification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(OFFER, text(notification(2)));
    }

    @Test
    public void proxiblastWithoutPermissionAsksOnVisibleMainScreen() {
        host.launch();
        // Without the fine location permission, a proxiblast on a visible main screen starts
        // PermissionActivity directly.
        proxiblast("48.8584", "1");

        PermissionActivity asking = host.start(Robolectric.buildActivity(PermissionActivity.class,
                nextStarted(PermissionActivity.class))).get();
        assertEquals(FINE, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(FINE);
        // Request code 123. A grant must finish the asking activity and leave neither the denial
        // alert nor notification 1.
        asking.onRequestPermissionsResult(123, new String[] {FINE}, new int[] {PERMISSION_GRANTED});
        TestHost.idle();

        assertTrue(asking.isFinishing());
        assertFalse(alertShown(app.getString(R.string.permission)));
        assertNull(notification(1));
    }

    @Test
    public void proxiblastWithoutPermissionInBackgroundNotifiesAndReportsDenial() {
        proxiblast("48.8584", "1");
        // The ask notification carries its ResultReceiver in the content intent's
        // "result_receiver" extra; it is kept to compare with the next request's.
        Object firstAsker = shadowOf(notification(123).contentIntent).getSavedIntent().getParcelableExtra("result_receiver");
        proxiblast("48.8584", "1"); // asked again before the first answer: the answer goes to the newer request

        Notification ask = notification(123);
        // The second proxiblast replaces notification 123 with a new receiver, so the answer below
        // goes to the newer request.
        assertNotSame(firstAsker, shadowOf(ask.contentIntent).getSavedIntent().getParcelableExtra("result_receiver"));
        assertEquals(app.getString(R.string.permissionLoc), text(ask));
        PermissionActivity asking = host.start(Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(ask.contentIntent).getSavedIntent())).get();
        asking.onRequestPermissionsResult(123, new String[] {FINE}, new int[] {PERMISSION_DENIED});
        TestHost.idle();

        // A denial answered in the background shows up as notification 1 with the permission text.
        assertEquals(app.getString(R.string.permission), text(notification(1)));
    }

    @Test
    public void aNewProxiblastLetsThePreviousLocationClientGo() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        McbaFirebaseMessagingService service = Robolectric.buildService(McbaFirebaseMessagingService.class).create().get();
        // Reflection reads the private client field, because the test must keep hold of the exact
        // object the first push connected.
        Field client = McbaFirebaseMessagingService.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        service.onMessageReceived(new RemoteMessage(proxiblastData(), null));
        TestHost.idle();
        GoogleApiClient first = (GoogleApiClient) client.get(service);
        assertTrue(first.isConnected());

        service.onMessageReceived(new RemoteMessage(proxiblastData(), null));
        TestHost.idle();
        // The second proxiblast must disconnect the old client and connect a new one, and the
        // fence count stays at 1 instead of growing to 2.
        assertFalse(first.isConnected());
        assertTrue(((GoogleApiClient) client.get(service)).isConnected());
        assertEquals(1, LocationServices.GeofencingApi.getGeofences().size());
    }

    /**
     * The test passes as long as recordAck lets no exception escape while the connection fails.
     */
    @Test
    public void aFailedAcknowledgementIsLoggedNotThrown() throws Exception {
        // the acknowledgement server is not reachable from here
        new JsonWebbConnection("").recordAck(new JSONObject(Map.of("sender_name", "user.one@mail.example",
                "date", "2024-05-06 11:00:00", "message", "Welcome!")));
    }

    @Test
    public void proxiblastWithBadNumberRegistersAndSavesNothing() {
        shadowOf(app).grantPermissions(FINE);
        List<Geofence> before = LocationServices.GeofencingApi.getGeofences();
        // A latitude that is not a number must stop the proxiblast before anything is stored: the
        // fence list matches the earlier one and the message key is absent.
        proxiblast("north", "1");
        assertEquals(before, LocationServices.GeofencingApi.getGeofences());
        assertFalse(app.getSharedPreferences(Settings.getInstance().getPREF_NAME(), Context.MODE_PRIVATE)
                .contains(Settings.getInstance().getKEY_GEOFENCE_MSG()));
    }

    /** Hands a push to a new messaging service, as Firebase would, and idles the main looper. */
    private void push(Map<String, String> data, String notificationBody) {
        // Each push gets a new service instance, so no field state from an earlier push carries
        // over; only the client test above reuses one service.
        Robolectric.buildService(McbaFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, notificationBody));
        TestHost.idle();
    }

    private void proxiblast(String latitude, String expires) {
        // proxiblastData returns a fresh mutable copy, so these puts never change the defaults for
        // later calls.
        Map<String, String> data = proxiblastData();
        data.put("latitude", latitude);
        data.put("expires", expires);
        push(data, null);
    }

    private static Map<String, String> proxiblastData() {
        // Map.of is immutable; wrapping it in a HashMap lets callers replace values.
        return new HashMap<>(Map.of("type", "proxiblast", "message", OFFER, "latitude", "48.8584",
                "longitude", "2.2945", "radius", "150.5", "expires", "2"));
    }

    private static void transition(Intent intent) {
        // handleIntent runs the intent service's work on the test thread, so assertions can follow
        // at once.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    private Notification notification(int id) {
        // Returns null when nothing is posted under this id, which the tests use to assert that a
        // notification is absent.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        // Throws NullPointerException if the text extra is missing, so it is only called on
        // notifications the test expects.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The next started activity of the given class, skipping others; null if none. */
    private Intent nextStarted(Class<?> type) {
        // Each getNextStartedActivity call takes one intent off the queue, so intents of other
        // classes skipped here are gone for later checks.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    private static boolean alertShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count. String.valueOf turns a null message into "null",
            // which never equals a real message.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }
}
