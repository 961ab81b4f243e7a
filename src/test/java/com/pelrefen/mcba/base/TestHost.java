package com.pelrefen.mcba.base;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.server.McbaServer;

/**
 * Does the host's part in tests: starts the stand-in server, launches the app as the launcher
 * would, and carries out the DownloadManager's transfers (Robolectric's transfers nothing).
 */
final class TestHost {

    final McbaServer server = McbaServer.start(0);
    final Application app = RuntimeEnvironment.getApplication();
    private final Set<Long> done = new HashSet<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    TestHost() throws Exception {
        // every test starts from a fresh settings singleton, as a new process would
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MCBAActivity.running = false;
        MCBAActivity.staticInstance = null;
        MCBAActivity.isVisible = false;
        app.getSharedPreferences(Settings.getInstance().getPREF_NAME(), Context.MODE_PRIVATE).edit()
                .putString("proxy_url", url("master.php")).commit();
    }

    String url(String file) {
        return "http://localhost:" + server.port() + "/" + file;
    }

    /** Posts a form to one of the server's scripts, as the app's own calls do; returns the answer. */
    String post(String file, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url(file)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** Starts the launcher; returns the main screen that WebbThread opens once the settings came. */
    ActivityController<MCBAActivity> launch() {
        return launch(new Intent(app, MCBAActivity.class));
    }

    /** Starts the launcher with the given intent, as a notification would. */
    ActivityController<MCBAActivity> launch(Intent intent) {
        MCBAActivity launcher = start(Robolectric.buildActivity(MCBAActivity.class, intent)).get();
        waitFor(() -> launcher.isFinishing() && shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return start(Robolectric.buildActivity(MCBAActivity.class, next));
    }

    /** Sets up an activity; close() takes it down again, so no receiver outlives the test. */
    <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup();
    }

    /** Fetches every enqueued download from the server, marks it done and tells the app. */
    void completeDownloads() throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        boolean more = true;
        while (more) {
            more = false;
            idle();
            for (long id = 0; id < sdm.getRequestCount(); id++) {
                if (!done.add(id)) {
                    continue;
                }
                more = true;
                DownloadManager.Request request = sdm.getRequest(id);
                File file = new File(Uri.parse(shadowOf(request).getDestination().toString()).getPath());
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (java.io.IOException e) {
                    shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
                }
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                idle();
            }
            if (!more) {
                Thread.sleep(300); // the sitemap's entries are enqueued by an AsyncTask
                idle();
                more = sdm.getRequestCount() > done.size();
            }
        }
    }

    /** The web view a screen shows, the main screen's McbaWebView. */
    static WebView webView(Activity screen) {
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Hands a link to the screen's web view client, as a tap on it in the page would. */
    static boolean followLink(Activity screen, String url) {
        WebView view = webView(screen);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    void close() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed by the test
            }
        }
        server.stop();
    }
}
