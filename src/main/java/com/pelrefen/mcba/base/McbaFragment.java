/*
 * Shows the downloaded site in a web view and keeps its local copy in step with the server. When
 * the view is built it resolves the config and sitemap URLs from Settings, starts a download timer
 * and asks the update manager for both files, then reacts to each completion through the listener.
 * A finished sitemap queues its listed entries that are missing locally, a finished config fills
 * the colour settings, and whenever nothing is left pending the web view is refreshed and a
 * showing progress dialog is closed. update() repeats the cycle with JSON entries forced to be
 * fetched again.
 */
package com.pelrefen.mcba.base;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrefen.mcba.base.progressTools.DownloadTimer;
import com.pelrefen.mcba.base.progressTools.McbaProgressDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class McbaFragment extends Fragment{
    private static final String TAG = "MCBAFragment";
    /**
     * Set by update(); while true, sitemap entries containing ".json" are queued even if a local
     * copy exists. It is cleared only at the end of a cycle in which the sitemap has also been
     * seen.
     */
    private boolean downloadTemplateJSON = false;
    /**
     * Marks that the sitemap arrived during an update, so the flag pair is reset only after that
     * update's sitemap has been handled.
     */
    private boolean downloadTemplateJSONGotSiteMap = false;

    public McbaFragment() {

    }

    /**
     * Assigned in onCreateView; the listener compares each finished file's sourceUri with these to
     * tell the sitemap and config apart.
     */
    private static String SITEMAP;
    private static String CONFIGJSON;
    /**
     * Passed to every DownloadTimer start, including timers rebuilt when the progress dialog is
     * shown again.
     */
    private static final int DOWNLOAD_TIMEOUT = 30000;


    public McbaUpdateManager mUpdateManager = null;
    private McbaWebView mWebView = null;
    private DownloadTimer downloadTimer = null;

    /**
     * Completions counted while other downloads were still pending; reset to 0 when a new sitemap
     * list is built, and the ratio of the two counts drives the progress bar.
     */
    private int numberOfDownloadedFiles = 0;
    private int numberOfFilesToDownload = 0;

    private McbaProgressDialog mProgressDialog =null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields such as the update flags survive activity recreation. The view, the update manager,
        // the timer and the progress dialog are rebuilt for each new view.
        setRetainInstance(true);
        setHasOptionsMenu(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Settings settings = Settings.getInstance();

        String baseAdd;
        // A null or empty base URL falls back to the push URL; otherwise the base URL and the app
        // directory are joined.
        if (settings.getBaseUrl() == null || settings.getBaseUrl().isEmpty()){
            baseAdd = settings.getPushUrl();
        } else {
            baseAdd = settings.getBaseUrl() + settings.getMcbaDir();

        }


        // Both URLs end up as base address + download_dir + file name; the update manager later
        // derives local paths from the "www/" part of such URLs.
        SITEMAP = baseAdd + getString(R.string.download_dir) + "sitemap.php";
        CONFIGJSON = baseAdd + getString(R.string.download_dir) + "app_config.json";

        // Each new view gets its own manager, which registers a broadcast receiver on the
        // activity; onDestroyView closes it.
        mUpdateManager = new McbaUpdateManager(getActivity());
        mUpdateManager.setDownloadFinishedListener(downloadListener);
        downloadTimer = new DownloadTimer(getActivity());

        Log.i(TAG, "*** Starting download timer... ***");
        // The timer starts before either download, and config is queued before sitemap.
        downloadTimer.start(DOWNLOAD_TIMEOUT);
        Log.i(TAG, "*** Downloading config map app_config.json... ***");
        mUpdateManager.download(CONFIGJSON);
        Log.i(TAG, "*** Downloading site map... ***");
        mUpdateManager.download(SITEMAP);



        // Download completions arrive as broadcasts on the main thread, so this view is in place
        // before the listener calls refresh on it.
        mWebView = new McbaWebView(getActivity());




        return mWebView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Does nothing until onCreateView has created the web view.
     */
    public void promoblast(String alertText) {
        if (mWebView != null) {
            mWebView.sendPromoblast(alertText);

        }
    }

    /**
     * Needs onCreateView to have run, since it uses mUpdateManager; the flag is set first so the
     * sitemap handler sees it when the new sitemap arrives.
     */
    public void update() {
        downloadTemplateJSON=true;
        mUpdateManager.download(CONFIGJSON);
        mUpdateManager.download(SITEMAP );
    }


    /**
     * Deletes children before their parent, because a directory can only be deleted once it is
     * empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver so completions stop reaching this listener, and cancels the
        // timer.
        mUpdateManager.close();
        downloadTimer.cancel();
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        // the dialog belongs to this view's activity; the next one builds its own
        mProgressDialog = null;
        super.onDestroyView();
    }

    private final McbaUpdateManager.DownloadFinishedListener downloadListener = new McbaUpdateManager.DownloadFinishedListener() {
        @Override
        public void onDownloadFinished(DownloadFile file) {

            // The manager removes the finished id before calling here, so this is the number still
            // outstanding. At start-up the config usually finishes with the sitemap pending (count
            // 1), which opens the dialog; the sitemap then finishes with 0 before its entries are
            // queued below, so later entry completions take the branch that shows the dialog
            // again.
            int curPendingDownloadCount = mUpdateManager.getPendingDownloadCount();
            if (curPendingDownloadCount <= 0) {
                Log.i(TAG, "---------- My refresh, downloads done... -------------");
                // Resets the update flags only when the update's sitemap was seen, so a cycle that
                // ends before the sitemap keeps forcing JSON entries.
                if (downloadTemplateJSON && downloadTemplateJSONGotSiteMap){
                    downloadTemplateJSON = false;
                    downloadTemplateJSONGotSiteMap = false;

                }



                mWebView.refresh();

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    Log.i(TAG, "*** dismissing progress dialog... ***");
                    mProgressDialog.dismiss();
                    Log.i(TAG, "*** cancelling download timer... ***");
                    downloadTimer.cancel();

                    // The broadcast is sent only when a progress dialog was showing, i.e. after a
                    // cycle that queued more than one file.
                    Intent i = new Intent();
                    i.setAction("com.pelrefen.mcba.base.CUSTOM_INTENT");
                    getActivity().sendBroadcast(i);
                    }
            } else {
                // The completion that empties the queue takes the branch above and is not counted
                // here.
                numberOfDownloadedFiles++;

                if (mProgressDialog == null) {
                    mProgressDialog = new McbaProgressDialog(getActivity());
                    mProgressDialog.setMessage(getString(R.string.downloading));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                } else if (!mProgressDialog.isShowing()){
                    Log.i(TAG, "showing progress bar again...");
                    mProgressDialog.show();

                    Log.i(TAG, "making a new timer...");
                    downloadTimer =  new DownloadTimer(getActivity());
                    Log.i(TAG, "*** Starting download timer... ***");
                    downloadTimer.start(McbaFragment.DOWNLOAD_TIMEOUT);

                }

                if (mProgressDialog != null ){
                    // Restarted on each counted completion unless it has been cancelled.
                    if (!downloadTimer.isCancelled()) {
                        downloadTimer.restart();
                    }

                    // Zero until a sitemap list has been built. Example: 3 of 4 files gives 3 *
                    // 100 / 4 = 75; integer division makes 1 of 3 give 33.
                    if(numberOfFilesToDownload != 0 ) {
                        int progress = numberOfDownloadedFiles * 100 / numberOfFilesToDownload;
                        mProgressDialog.setProgress(progress);
                    }
                }
            }

            if (file.sourceUri.equals(SITEMAP)) {

                if (downloadTemplateJSON){
                   downloadTemplateJSONGotSiteMap = true;

                }
                // Queue every sitemap entry that is not yet stored locally
                try {

                    // The sitemap must be a JSON object whose "map" array lists paths relative to
                    // the download directory; anything else lands in the catch below.
                    JSONArray urls = (new JSONObject(file.getContents())).getJSONArray("map");

                    // Builds and enqueues the list off the UI thread. numberOfFilesToDownload is
                    // written, and the count of finished files restarted, from this background thread.
                    new AsyncTask<Object, Integer, Void>(){

                        @Override
                        protected Void doInBackground(Object... data) {
                            JSONArray urls = (JSONArray) data[0];
                            ArrayList<String> urlsToDownload = new ArrayList<>();
                            try {

                                String downloadUrl;
                                Settings settings = Settings.getInstance();


                                // For each entry the URL is base + download_dir + entry. Entries
                                // containing "backup" are skipped. The local check maps index.php
                                // to index.html, matching the name the manager stores it under. An
                                // entry is queued if missing or, during an update, if it is JSON.
                                // index.php URLs get "?mobile=true", which the manager cuts off
                                // again when naming the file.
                                for (int i = 0; i < urls.length(); i++)
                                {
                                    if (settings.getBaseUrl() == null || settings.getBaseUrl().isEmpty()){
                                        downloadUrl = settings.getPushUrl();
                                    } else {
                                        downloadUrl = settings.getBaseUrl() + settings.getMcbaDir();

                                    }

                                    downloadUrl += getString(R.string.download_dir);

                                    downloadUrl += urls.getString(i);

                                    String filename = urls.getString(i);
                                    if (!filename.contains("backup")) {

                                        if (filename.contains("index.php")) {
                                            filename = filename.replace(".php", ".html");
                                        }
                                        File file = new File(mUpdateManager.getDownloadRoot(), filename);

                                        if (!file.exists() || (downloadTemplateJSON && filename.contains(".json"))) {

                                            if (downloadUrl.contains("index.php")) {
                                                downloadUrl += "?mobile=true";
                                            }

                                            urlsToDownload.add(downloadUrl);

                                        }
                                    }
                                }
                                // Set before any download is queued, so the progress ratio uses
                                // the new total.
                                numberOfFilesToDownload = urlsToDownload.size();
                                numberOfDownloadedFiles = 0;


                                for (String url : urlsToDownload) {
                                    mUpdateManager.download(url);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute(urls);

                } catch (JSONException e) {
                    Log.i(TAG, "Sitemap invalid JSON. Website may not exist, or no Internet connection:"+ file.sourceUri);
                    Log.i(TAG, "onDownloadFinished: "+file.getContents());

                    if (mWebView.doesIndexExist()) {
                        Log.i(TAG, "No files exist");
                    }

                    e.printStackTrace();
                }
            }



            if(file.sourceUri.equals(CONFIGJSON)){
                Log.i(TAG, "*** onDownloadFinished: CONFIGMAP HAS DOWNLOADED ***");


                Settings settings = Settings.getInstance();

                try {
                    // Drops the final character and the "var config_data = " prefix so the rest
                    // parses as a JSON object. Empty contents make substring throw, which the
                    // second catch absorbs.
                    String contentsString = file.getContents().substring(0,file.getContents().length()-1);


                    contentsString = contentsString.replace("var config_data = ", "");

                    JSONObject newObj = new JSONObject(contentsString);

                    JSONObject options = newObj.getJSONObject("options");

                    // Each option is itself a JSON string holding an object whose "value" is
                    // stored. Setters run in order, so a missing later option leaves the earlier
                    // colours already applied.
                    JSONObject base_color = new JSONObject(options.getString("base_color"));
                    settings.setBase_color(base_color.getString("value"));

                    JSONObject background_color = new JSONObject(options.getString("background_color"));
                    settings.setBackground_color(background_color.getString("value"));

                    JSONObject page_color = new JSONObject(options.getString("page_color"));
                    settings.setPage_color(page_color.getString("value"));

                    JSONObject text_color = new JSONObject(options.getString("menu_text"));
                    settings.setText_color(text_color.getString("value"));

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (StringIndexOutOfBoundsException e) {

                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onDownloadFailed(DownloadFile file) {
            Log.i(TAG, "Download " + file.localUri + " failed: " + file.error);
            // A failure that leaves nothing pending still ends the cycle. The flags are reset, the
            // page is refreshed and the progress dialog closed, just as on success.
            if (mUpdateManager.getPendingDownloadCount() <= 0) {

                if (downloadTemplateJSON && downloadTemplateJSONGotSiteMap){
                    downloadTemplateJSON = false;
                    downloadTemplateJSONGotSiteMap = false;

                }

                mWebView.refresh();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    downloadTimer.cancel();
                }
            }
        }
    };



}
