/*
 * Downloads an image from a URL on a background thread and decodes it into a Bitmap kept in a
 * private field; onPostExecute does nothing with it.
 */
package com.pelrefen.mcba.base.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetImageBitmapAsyncTask extends AsyncTask<Integer, String, Long> {

    private String url = "";
    private Bitmap bitmap = null;

    public GetImageBitmapAsyncTask(String _url) {
        url = _url;
    }

    @Override
    protected Long doInBackground(Integer... integers) {
        // This local shadows the field, so the field is written once at the end and holds null if
        // the download or decode failed.
        Bitmap bitmap = null;
        try {
            InputStream in;
            URL url = new URL(this.url);
            URLConnection conn = url.openConnection();
            conn.connect();
            in = conn.getInputStream();
            BufferedInputStream buf = new BufferedInputStream(in);
            // decodeStream returns null for data it cannot decode, rather than throwing.
            bitmap = BitmapFactory.decodeStream(buf);
            buf.close();
            in.close();
        } catch (IOException e) {
            // An IOException is logged under Volley's tag, and bitmap stays null.
            Log.e(VolleyLog.TAG, "*** ERROR: problem getting bitmap in async task! ***", e);
        }
        this.bitmap = bitmap;
        return 1000L;
    }

    @Override
    protected void onPostExecute(Long result) {

    }
}
