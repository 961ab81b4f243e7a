/*
 * Robolectric tests of the update cycle behind McbaFragment and McbaUpdateManager. The site is
 * downloaded into "www" under external files, and a later update fetches the JSON files again but
 * not the others. A sitemap that fails or is not JSON must still end the cycle, loading the index
 * and hiding the progress dialog. The progress dialog must follow a recreated activity. Sitemap
 * entries must be read as UTF-8. Nothing is downloaded without external storage, and a missing
 * index is reloaded once it arrives. answer plays the download manager's part for one request id:
 * it writes the file or marks it failed, then broadcasts ACTION_DOWNLOAD_COMPLETE. fetch reads the
 * server's reply for a request. Ids count up from 0 in enqueue order, with the config at 0 and the
 * sitemap at 1 on first launch.
 */
package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class McbaFragmentTest {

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
    public void downloadsTheSiteAndShowsItsIndex() throws Exception {
        MCBAActivity main = host.launch().get();
        host.completeDownloads();

        File www = new File(main.getExternalFilesDir(null), "www");
        assertTrue(new File(www, "index.html").exists());
        assertTrue(new File(www, "templates/default/app_config.json").exists());
        // The downloaded config's base colour ends up in Settings once the downloads complete.
        assertEquals("#1565c0", Settings.getInstance().getBase_color());
        assertEquals("file://" + new File(www, "index.html").getAbsolutePath(),
                shadowOf(TestHost.webView(main)).getLastLoadedUrl());
    }

    @Test
    public void updateFetchesTheJsonFilesAgainButNotTheOthers() throws Exception {
        MCBAActivity main = host.launch().get();
        host.completeDownloads();
        File www = new File(main.getExternalFilesDir(null), "www");
        File template = new File(www, "templates/default/app_config.json");
        // Both files are overwritten locally. After update, the template must be fetched again,
        // while css/site.css must keep its local content.
        Files.writeString(template.toPath(), "stale");
        Files.writeString(new File(www, "css/site.css").toPath(), "local");

        fragment(main).update();
        host.completeDownloads();

        // The template arrives as a script that assigns config_data, not as bare JSON.
        assertTrue(Files.readString(template.toPath()).startsWith("var config_data = {"));
        assertEquals("local", Files.readString(new File(www, "css/site.css").toPath()));
    }

    @Test
    public void aSitemapThatIsNotJsonOrFailsStillEndsTheCycle() throws Exception {
        MCBAActivity main = host.launch().get();
        WebView view = (WebView) fragment(main).getView();
        File index = new File(main.getExternalFilesDir(null), "www/index.html");
        // A hand-written index lets the test show that a failed sitemap still loads whatever index
        // is already there.
        Files.writeString(index.toPath(), "<html>copy of an earlier run</html>");

        answer(0, fetch(0));                    // app_config.json; the sitemap is still pending
        answer(1, "<html>Database error</html>");
        // The sleep and idle give the sitemap's handling time to post its result before the
        // checks.
        Thread.sleep(300);
        TestHost.idle();
        // Only the config and sitemap requests exist: a sitemap that is not JSON enqueues no entry
        // downloads.
        assertEquals(2, downloads().getRequestCount()); // nothing more enqueued
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(view).getLastLoadedUrl());
        assertFalse(progressShowing());

        // Loading about:blank first proves that the second cycle loaded the index again, rather
        // than leaving the first load in place.
        view.loadUrl("about:blank");
        fragment(main).update();
        answer(2, fetch(2));
        answer(3, null);                        // the sitemap's download fails
        // Requests 2 and 3 are the second cycle's config and sitemap; the failed sitemap adds
        // nothing after them.
        assertEquals(4, downloads().getRequestCount());
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(view).getLastLoadedUrl());
        assertFalse(progressShowing());
    }

    @Test
    public void afterARotationTheProgressShowsOnTheNewScreen() throws Exception {
        ActivityController<MCBAActivity> screen = host.launch();
        answer(0, fetch(0));                    // the sitemap is still pending: the progress shows
        assertTrue(progressShowing());
        // recreate builds a new activity instance while the sitemap is still pending.
        screen.recreate();
        answer(2, fetch(2));                    // the new view's own config download
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The dialog's context wraps an activity, so its base context is compared by identity with
        // the current screen.
        assertSame(screen.get(), ((ContextWrapper) progress.getContext()).getBaseContext());
    }

    @Test
    public void sitemapEntriesAreReadAsUtf8() throws Exception {
        host.launch();
        answer(0, fetch(0));
        // The sitemap's "map" array lists paths under www; the ü must survive into the request
        // URI.
        answer(1, "{\"map\":[\"menü.html\"]}");
        Thread.sleep(300);
        TestHost.idle();
        // Request 2 is the first entry download, after the config and the sitemap.
        assertTrue(shadowOf(downloads().getRequest(2)).getUri().toString().endsWith("/www/menü.html"));
    }

    @Test
    public void withoutExternalStorageNothingIsDownloaded() {
        // getExternalFilesDir returning null means there is no storage; download must then return
        // -1 and enqueue nothing.
        McbaUpdateManager manager = new McbaUpdateManager(new ContextWrapper(host.app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        });
        assertEquals(-1, manager.download(host.url("www/index.php?mobile=true")));
        assertEquals(0, downloads().getRequestCount());
        // The manager is closed here because this test created it.
        manager.close();
    }

    @Test
    public void aMissingIndexIsReloadedOnceItArrives() throws Exception {
        MCBAActivity main = host.launch().get();
        WebView view = (WebView) fragment(main).getView();
        File index = new File(main.getExternalFilesDir(null), "www/index.html");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("file://" + index.getAbsolutePath()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A main-frame file-not-found error for the index must not load anything at once, so the
        // last loaded URL stays null.
        shadowOf(view).getWebViewClient().onReceivedError(view, request, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        });
        TestHost.idle();
        assertNull(shadowOf(view).getLastLoadedUrl());

        Files.writeString(index.toPath(), "<html>index</html>"); // as its download would
        TestHost.waitFor(() -> index.getAbsolutePath().equals(shadowOf(view).getLastLoadedUrl()));
        // the refresh follows 5 seconds later, without holding up the UI thread meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(view).getLastLoadedUrl());
    }

    private static boolean progressShowing() {
        // Only progress dialogs that are still showing match.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static McbaFragment fragment(MCBAActivity main) {
        return (McbaFragment) main.getFragmentManager().findFragmentByTag("mcba_fragment");
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private String fetch(long id) throws Exception {
        // new String uses the platform default charset.
        try (InputStream in = new URL(shadowOf(downloads().getRequest(id)).getUri().toString()).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /** The host's part for one download, answered with the given contents, or failed (null). */
    private void answer(long id, String contents) throws Exception {
        // Idling first lets queued enqueues run, so getRequest(id) finds the request.
        TestHost.idle();
        DownloadManager.Request request = downloads().getRequest(id);
        // null stands for a failed download: only the status is set, and no file is written.
        if (contents == null) {
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        } else {
            // The destination is a file URI, and its path gets the contents before the status
            // turns successful.
            Files.writeString(new File(Uri.parse(shadowOf(request).getDestination().toString()).getPath()).toPath(),
                    contents);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        // The completion broadcast carries the id, just as the system sends it; the idle after it
        // lets the receiving code run.
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestHost.idle();
    }
}
