/*
 * Fetches remote files through the system DownloadManager into a www/ folder under the app's
 * external files directory and reports each completion to one listener. download() maps a URL to a
 * local path, enqueues a request and remembers its id. The receiver registered in the constructor
 * matches completion broadcasts against those ids, drops the id and then calls the listener's
 * failed or finished method. The id list therefore doubles as the pending count. close()
 * unregisters the receiver, after which no further completions are reported.
 */
package com.pelrefen.mcba.base;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class McbaUpdateManager {

    private static final String TAG = "McbaUpdateManager";

    private final DownloadManager mDownloadManager;
    /**
     * Ids enqueued by this instance and not yet reported; each is removed before the listener
     * runs.
     */
    private final ArrayList<Long> mDownloadIds = new ArrayList<>();
    private DownloadFinishedListener mDownloadFinishedListener = null;
    private final Context context;
    private File mDownloadRoot = null;
    public static boolean reload = false;

    /**
     * Registers the receiver at once, so every instance must later be closed.
     */
    McbaUpdateManager(Context context) {
        File extFilesDir = context.getExternalFilesDir(null);
        if (extFilesDir != null) {
            try {
                extFilesDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Local files are stored under "www/" inside the app's external files directory; without
        // one there is no root and nothing is downloaded.
        if (extFilesDir != null) {
            mDownloadRoot = new File(extFilesDir.getAbsolutePath() + "/www/");
        }

        this.context = context;

        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns the download id, or -1 when there is no download root or the path would leave it.
     * The URL must contain "www/", and everything from there on becomes the relative file name.
     */
    long download(String url) {
        if (mDownloadRoot == null) {
            return -1;
        }
        String fileName = url.substring(url.indexOf("www/"));

        // Example: ".../www/a/index.php?mobile=true" becomes "www/a/index.html"; cutting at the
        // last "?" relies on the query the fragment appends to index.php URLs.
        if (fileName.contains("index.php")){
            fileName = fileName.replace(".php",".html");
            fileName = fileName.substring(0, fileName.lastIndexOf("?"));
        }

        // The sitemap is stored under a .json name; query strings on other URLs are not removed.
        if (fileName.contains("sitemap.php")){
            fileName = fileName.replace(".php", ".json");
        }

        // "www/" is stripped because mDownloadRoot already ends in it.
        File localFile = new File(mDownloadRoot, fileName.substring(fileName.indexOf("www/") + 4));
        // Canonical paths resolve "..", so a name that climbs out of the root is refused here.
        if (!isInsideDownloadRoot(localFile)) {
            Log.w(TAG, "*** MCBAUpdateManager: skipping source outside download root: " + url + " ***");
            return -1;
        }
        // mkdirs creates the target path itself as a directory along with its parents; the delete
        // then removes that empty leaf, or an older copy of the file, leaving the parent folders
        // for the new download.
        localFile.mkdirs();
        if (localFile.exists()) {
            localFile.delete();
        }

        Log.i(TAG,"*** before parsing source " + url + "*** ...");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Updating");
        request.setDescription(fileName);
        request.setVisibleInDownloadsUi(false);
        // The destination is relative to the external files directory, which is the parent of
        // mDownloadRoot, so fileName keeps its "www/" prefix.
        request.setDestinationInExternalFilesDir(context, null, fileName);

        Log.i(TAG, "*** MCBAUpdateManager: enqueuing source: " + url + " ***");

        long downloadId = mDownloadManager.enqueue(request);

        Log.i(TAG, "*** MCBAUpdateManager: adding " + downloadId + " to mDownloadIds ***");
        mDownloadIds.add(downloadId);

        return downloadId;
    }

    private boolean isInsideDownloadRoot(File file) {
        try {
            // The trailing separator keeps a sibling such as "www2" from matching the "www"
            // prefix. A failure to resolve paths counts as outside.
            String root = mDownloadRoot.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    interface DownloadFinishedListener {
        void onDownloadFinished(DownloadFile downloadFile);
        void onDownloadFailed(DownloadFile file);
    }

    /**
     * Counts only this instance's requests that have not been reported yet.
     */
    int getPendingDownloadCount() {
        return mDownloadIds.size();
    }

    void setDownloadFinishedListener(DownloadFinishedListener listener) {
        this.mDownloadFinishedListener = listener;
    }

    File getDownloadRoot() {
        return mDownloadRoot;
    }

    void close() {
        context.unregisterReceiver(downloadReceiver);
    }

    /**
     * Looks up one download and logs its status name and, where known, the reason or local URI.
     * Unmatched codes leave the strings empty.
     */
    private void logDownloadStatus(long id) {

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = mDownloadManager.query(query);

        if (cursor == null || cursor.getCount() == 0)
        {
            Log.d(TAG, "junk cursor" );
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        // it shouldn't be empty, but just in case
        if (cursor.moveToFirst()) {

            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

            String strStatus = "";
            String strReason = "";

            switch (status) {
                case DownloadManager.STATUS_FAILED:

                    strStatus="STATUS_FAILED";
                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            strReason = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            strReason = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            strReason = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            strReason = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            strReason = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            strReason = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            strReason = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            strReason = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            strReason = "ERROR_UNKNOWN";
                            break;

                    }
                    break;
                case DownloadManager.STATUS_PAUSED:

                    strStatus = "STATUS_PAUSED";
                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            strReason="PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            strReason ="PAUSED_UNKNOWN";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            strReason ="PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            strReason ="PAUSED_WAITING_TO_RETRY";
                            break;
                    }
                    break;
                case DownloadManager.STATUS_PENDING:
                    strStatus ="STATUS_PENDING";
                    strReason ="";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    strStatus ="STATUS_RUNNING";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    strStatus ="STATUS_SUCCESSFUL";
                    String filename = "Filename:\n"+ cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    strReason =  filename;
                    break;
            }

            Log.d(TAG, "File Download Status:\n" + strStatus+"\n"+strReason);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 3000);
        }
        cursor.close();
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                Log.i(TAG, "***  MCBAUpdateManager: Action "+ action + " ***");
                Log.i(TAG,"***  MCBAUpdateManager: an onReceive was triggered, but the intent action is not download complete.  returning... ***");
                return;
            }

            // A missing extra yields 0, which is not in the id list and is ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // Completion broadcasts also arrive for downloads this instance did not enqueue,
            // including those of another instance.
            if (!mDownloadIds.contains(downloadId)) {
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            final DownloadFile file = new DownloadFile(context.getApplicationContext(), mDownloadManager.query(query));
            // downloadId is a long, so this resolves to remove(Object) and removes by value rather
            // than by index. Removing it before the callbacks makes getPendingDownloadCount
            // exclude this file.
            mDownloadIds.remove(downloadId);


            // Any status other than successful is logged in detail and reported as a failure.
            if (file.status != DownloadManager.STATUS_SUCCESSFUL) {
                Log.i(TAG, "*** Download manager status is unsuccessful! ***");
                logDownloadStatus(downloadId);
                mDownloadFinishedListener.onDownloadFailed(file);
                return;
            }



            if (mDownloadFinishedListener != null) {
                mDownloadFinishedListener.onDownloadFinished(file);
            }
        }
    };
}
