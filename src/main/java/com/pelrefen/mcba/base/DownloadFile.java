package com.pelrefen.mcba.base;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelrefen.mcba.base.progressTools.FileTool;

/**
 * One finished download, read from a DownloadManager query cursor.
 */
class DownloadFile {

    String sourceUri = null;    // the URL that was given to McbaUpdateManager.download()
    String localUri = null;     // where the file was written
    int status = 0;             // DownloadManager.STATUS_*
    int error = 0;              // DownloadManager.COLUMN_REASON

    DownloadFile(Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            sourceUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            error = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        }
        cursor.close();
    }

    /**
     * The text of the downloaded file; empty when there is none.
     */
    String getContents() {
        if (localUri == null) {
            return "";
        }
        return FileTool.readFileAsString(Uri.parse(localUri).getPath());
    }
}
