/*
 * Hosts the app's HTML front end in a WebView. It shows a placeholder page, then loads
 * www/index.html from the app's external files directory, and exposes a bridge object named Device
 * to page scripts. Native calls into the page go through callJs, which holds a javascript: call
 * back until the page calls Device.onMcbaReady; that call also starts MCBA.load(0). Once the page
 * has set a template root, refresh reads that template's app_config.json and passes its config
 * object to refreshFromBackEnd. The view client sends mcba-style links to native activities and
 * other non-local links to the system, and on API 23+ it passes load errors to DownloadRetry.
 */
package com.pelrefen.mcba.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelrefen.mcba.base.chat.ChatActivity;
import com.pelrefen.mcba.base.progressTools.DownloadRetry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class McbaWebView extends WebView {
    private static final String TAG = "McbaWebView";
    private final Context mContext;
    /**
     * Set only by page script through Device.setTemplateRoot; while it is null, refresh reloads
     * index.html instead of pushing a template config.
     */
    private String templateRoot = null;
    /**
     * The same instance is registered as Device, so callJs can read the ready state that the page
     * reports through it.
     */
    private McbaJSInterface jsInterface = null;
    private DownloadRetry downloadRetry = null;
    private AlertDialog mConnectionAlert;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public McbaWebView(Context context) {
        super(context);

        mContext = context;

        // The bridge and the front end both need scripts and DOM storage; LOAD_NO_CACHE keeps the
        // WebView cache from serving pages.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setWebChromeClient(new McbaWebChromeClient());
        setWebViewClient(new McbaWebViewClient());
        // scripts of the local file:// pages get no access to other origins
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Page scripts reach this object as window.Device, and only its @JavascriptInterface
        // methods are callable from them.
        jsInterface = new McbaJSInterface(context, this);
        this.addJavascriptInterface(jsInterface, "Device");
        // Placeholder shown until refresh loads real content; the heading is the localized
        // initializing text followed by the app label.
        this.loadData("<html><head><style type=\"text/css\">body{background-color: #ffffff;}</style></head><body><center><H1>"
                + getContext().getString(R.string.initializing)
                + " " + getApplicationName(getContext())
                + "</H1></center></body></html>", "text/html", "utf-8");

        // render in software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // This is a static WebView setting, so it covers every WebView in the process, not just
        // this one.
        setWebContentsDebuggingEnabled(true);

        // DownloadRetry gets this view; waitRefresh later passes it the failed requests.
        downloadRetry = new DownloadRetry(this.mContext, this);
    }

    public McbaJSInterface getJsInterface() {
        return this.jsInterface;
    }

    /**
     * Shows the text in a non-cancelable alert titled with the app label; its single button only
     * dismisses the dialog.
     */
    public void sendPromoblast(String promoblast) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(
                mContext);
        alert.setTitle(getApplicationName(mContext)).setMessage(promoblast)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
                "Thank you",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }


    /**
     * Without a template it shows the placeholder, then index.html if that file exists; with a
     * template it sends the template's config to the page.
     */
    public void refresh() {
        if (this.templateRoot == null) {
            loadData("<html><head><style type=\"text/css\">body{background-color: #ffffff;}</style></head><body><center><H1>"
                    + getContext().getString(R.string.initializing)
                    + " " + getApplicationName(getContext())
                    + "</H1></center></body></html>", "text/html", "utf-8");

            File file = new File(getContext().getExternalFilesDir(null) + "/www/index.html");
            // If index.html is missing the placeholder stays on screen, and nothing is reported.
            if (file.exists()) {
                try {
                    loadUrl("file://" + file.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(TAG, "*** ERROR: loadUrl failed! ***");
                    e.printStackTrace();
                }
            }
        } else {
            // For example, templateRoot "blue" gives <external
            // files>/www/templates/blue/app_config.json.
            String appConfigFileName = getContext().getExternalFilesDir(null)
                    + "/www/templates/"
                    + templateRoot
                    + "/app_config.json";
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(appConfigFileName)))) {
                // Only the first line is read, and it must hold the whole statement. For example,
                // var config_data = {"a":1}; loses its last character, then its prefix, leaving
                // {"a":1}, which becomes refreshFromBackEnd({"a":1}).
                String line = in.readLine();
                line = line.substring(0, line.length() - 1);
                line = line.replace("var config_data = ", "");
                callJs("refreshFromBackEnd(" + line + ")");
            } catch (IOException | NullPointerException | StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * msg is inserted as a raw JS expression, so a string must arrive already quoted, as in
     * "'hi'"; a bare word would be evaluated as a variable name.
     */
    public void logJs(String msg) {
        loadUrl("javascript:console.log(" + msg + ")");
    }

    /**
     * Runs js at once if the page has already reported ready; otherwise it is stored, and only one
     * can wait, so a second call before ready replaces the first. The callback may run on the
     * bridge thread, so loadUrl is posted to the UI thread, and the view's context must be an
     * Activity.
     */
    private void callJs(final String js) {
        jsInterface.setMcbaReadyCallback(new McbaReadyCallback() {
            @Override
            public void ready() {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript:" + js);
                    }
                });
            }
        });
    }

    /**
     * Back navigation is handled by the page's own MCBA.back() rather than by WebView history.
     */
    public void pageBack() {
        loadUrl("javascript:MCBA.back();");
    }

    /**
     * Reads the label through labelRes, so the manifest label must be a string resource; for a
     * literal label labelRes is 0 and getString throws.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Checks the same path that refresh loads.
     */
    public boolean doesIndexExist() {
        File file = new File(getContext().getExternalFilesDir(null) + "/www/index.html");
        return file.exists();
    }

    /**
     * WebResourceError.getDescription needs API 23, hence the runtime check before the description
     * goes to DownloadRetry.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void waitRefresh(WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadRetry.waitRefresh(request, error.getDescription().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void waitRefresh(WebResourceRequest request, WebResourceResponse error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        }
    }

    /**
     * Its synchronized methods keep mcbaReady and the waiting callback consistent between the UI
     * thread (callJs) and the JS bridge thread (onMcbaReady).
     */
    class McbaJSInterface {
        private final Context context;
        private final McbaWebView view;
        /**
         * Only onMcbaReady sets this, and nothing here clears it, so after the first ready call
         * every later callJs runs immediately.
         */
        boolean mcbaReady = false;
        private McbaReadyCallback mcbaReadyCallback = null;

        McbaJSInterface(Context c, McbaWebView v) {
            context = c;
            view = v;
        }

        /**
         * When ready, the callback runs at once on the caller's thread.
         */
        synchronized void setMcbaReadyCallback(McbaReadyCallback callback) {
            if (mcbaReady) {
                callback.ready();
            } else {
                mcbaReadyCallback = callback;
            }
        }

        @JavascriptInterface
        public synchronized void onMcbaReady() {
            Log.i(TAG, "*** onMcbaReady() called... ***");
            mcbaReady = true;
            if (mcbaReadyCallback != null) {
                mcbaReadyCallback.ready();
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "*** calling javascript:MCBA.load(0) ***");
                    view.loadUrl("javascript:MCBA.load(0)");
                }
            });
        }

        @JavascriptInterface
        public void setTemplateRoot(String templateRoot) {
            // Written from the bridge thread and read by refresh to choose the template folder.
            McbaWebView.this.templateRoot = templateRoot;
        }

        @JavascriptInterface
        public void onPageLoaded(int pageNumber) {
            Log.d(TAG, "*** onPageLoaded " + pageNumber + " ***");
        }

        @JavascriptInterface
        public void onScriptLoaded(String fileName) {
            Log.d(TAG, "*** Loaded script: " + fileName + " ***");
        }

        @JavascriptInterface
        public void showToast(String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void exit() {
            ((Activity) context).finish();
        }
    }

    /**
     * An action deferred until the page reports it is ready; see callJs.
     */
    interface McbaReadyCallback {
        public void ready();
    }

    private class McbaWebViewClient extends WebViewClient {

        /**
         * proceed is never called. The dialog's only button cancels the request, so a page with a
         * certificate error does not load.
         */
        @Override
        public void onReceivedSslError(
                WebView view,
                final SslErrorHandler handler,
                SslError error) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder.setMessage(R.string.notification_error_ssl_cert_invalid);
            alertBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // first let's see if the defaults include "mcba" and "chat"
            if (url.toLowerCase().contains("mcba") && url.toLowerCase().contains("chat")) {
                url = "mcba://chat";
            }
            if (url.toLowerCase().contains("mcba") && url.toLowerCase().contains("geofence")) {
                url = "mcba://geofence";
            }
            if (url.toLowerCase().contains("mcba") && url.toLowerCase().contains("rewards")) {
                url = "mcba://rewards";
            }
            if (url.toLowerCase().contains("mcba://")) {
                String cmd = url.substring(url.lastIndexOf("/") + 1);
                switch (cmd.toLowerCase()) {
                    case "chat":
                        // start the chat activity
                        Intent in = new Intent(getContext(), ChatActivity.class);
                        mContext.startActivity(in);
                        return true;
                    case "geofence":
                        // start the maps activity
                        Intent mapsIntent = new Intent(getContext(), GeofenceActivity.class);
                        mContext.startActivity(mapsIntent);
                        return true;
                    case "rewards":
                        // start the mcba rewards activity
                        Intent rewIntent = new Intent(getContext(), RewardsActivity.class);
                        mContext.startActivity(rewIntent);
                        return true;
                    case "shop":
                        // start the shop activity
                        Settings settings = Settings.getInstance();
                        // The shop needs a shop directory in Settings. Without one it returns
                        // false, and the WebView tries to load the URL itself.
                        if (!(settings.getShopDir() == null || settings.getShopDir().isEmpty())) {
                            Intent shopIntent = new Intent(getContext(), MCBAActivity.class);
                            shopIntent.putExtra("type","shop");
                            mContext.startActivity(shopIntent);
                            return true;
                        } else {
                            Log.e(TAG, "shouldOverrideUrlLoading: Cannot process directory without " + settings.getShopDir() + " being defined");
                            // Returning false lets the WebView load unknown mcba commands itself.
                            return false;
                        }
                }
                // unknown mcba command
                return false;
            }
            // shouldOverrideUrlLoading is called for local webpage, which we don't want to need to open through external actions
            if (url.startsWith("/") || url.startsWith("#") || url.startsWith("file:")) {
                // Relative, fragment and file: URLs stay inside this WebView.
                return false;
            }
            // Otherwise allow the OS to handle it
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Other links open in another app via ACTION_VIEW; startActivity throws
            // ActivityNotFoundException if no app handles the URI.
            mContext.startActivity(intent);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @SuppressWarnings("deprecation")
		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i(TAG, "*** Got onReceivedError in McbaWebView! error: " + error.getDescription() + " ***");
                Log.i(TAG, "*** request: " + request.getUrl().toString() + " ***");
                waitRefresh(request, error);
            }
        }


        @TargetApi(Build.VERSION_CODES.M)
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Called for HTTP error statuses; here the request is only logged.
            super.onReceivedHttpError(view, request, errorResponse);
            Log.i(TAG, "*** Got onReceivedHttpError in McbaWebView! ***");
        }
    }

    /**
     * Sends page console output to logcat at the matching log level.
     */
    private class McbaWebChromeClient extends WebChromeClient {
        private static final String TAG = "McbaWebChromeClient";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            switch (consoleMessage.messageLevel()) {
                case DEBUG:
                    Log.d(TAG, "DEBUG *** " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    break;
                case ERROR:
                    Log.e(TAG, "ERROR *** " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId() + " ***");
                    // This exact message is logged and then skipped. Returning true in every case
                    // marks messages as handled, so the WebView does not log them again.
                    if (consoleMessage.message().equalsIgnoreCase("Uncaught SyntaxError: Unexpected identifier")) {
                        Log.i(TAG, "*** ignoring this type of failure... ***");
                        return true;
                    }
                    break;
                case LOG:
                    Log.i(TAG, "LOG *** " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    break;
                default:
                    Log.v(TAG, consoleMessage.messageLevel() + " *** " + consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    break;
            }

            return true;
        }
    }

}
