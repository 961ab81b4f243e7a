/*
 * Retries a page load after the WebView reports ERR_FILE_NOT_FOUND for an index.html request whose
 * file is missing on disk. waitRefresh filters the error and starts a background thread; that
 * thread polls for www/index.html under the app's external files directory every 5 seconds and
 * logs its contents once found. It then posts to the UI thread to load that path in the
 * McbaWebView and calls refresh 5 seconds later. The context must be an Activity, because it is
 * cast to one for runOnUiThread. Each call that passes the checks starts its own thread.
 */
package com.pelrefen.mcba.base.progressTools;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;

import com.pelrefen.mcba.base.McbaWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DownloadRetry {


	private static final String TAG = "DownloadRetry";
	private Context context = null;
	private McbaWebView webView = null;

	public DownloadRetry(Context context, McbaWebView webView){
		this.context = context;
		this.webView = webView;
	}

	public void waitRefresh(WebResourceRequest request, String error){
		String errString = "@@@@ *** ERROR: " + error + " ***";
		Log.i(TAG, errString);
		File source = null;

		if(error.contains("ERR_FILE_NOT_FOUND")) {
			
			// WebResourceRequest.getUrl exists only from API 21, so on older devices this method
			// only logs the error.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Log.i(TAG, "*** request.getUrl().toString(): " + request.getUrl().toString() + " ***");
				// Only the path part of the request URL is used to build the file that is checked.
				source = new File(request.getUrl().getPath());

				// Missing resources other than index.html are only logged, with no retry.
				if(!request.getUrl().toString().contains("index.html"))
					return;

				if(source.exists())
					Log.i(TAG, "@@@@ waitRefresh1 index.html found! " + source.toString()
							+ ":"
							+ source.getAbsolutePath());
				else
					Log.i(TAG, "@@@@ waitRefresh1 *** index.html NOT found! ***");

				errString = "@@@@ *** waitRefresh1 ERROR: " + error + " URL:" +
						request.getUrl().toString() + " ***";
				Log.i(TAG, errString);

				// This checks the requested path, while the retry thread polls a fixed path under
				// the external files directory.
				if(!source.exists())
					startRetryThread();
			}
		}

	}

	private void startRetryThread() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					int count = 0;
					File source = new File(context.getExternalFilesDir(null) + "/www/index.html");

					// poll every 5 seconds, giving up after 30 attempts
					while (!source.exists()) {
						sleep(5000);
						count++;
						Log.i(TAG, "@@@@ *** index.html not found! ***");
						// A new File is built on each pass so the directory lookup is repeated.
						source = new File(context.getExternalFilesDir(null) + "/www/index.html");
						// The break fires when count reaches 31, after about 155 seconds of
						// sleeping, unless the file appears first.
						if (count > 30) {
							Log.i(TAG, "*** @@@@ Too many while loop counts! ***");
							break;
						}
					}

					// Checked again because the loop may have ended through the break with the
					// file still absent.
					source = new File(context.getExternalFilesDir(null) + "/www/index.html");
					if (source.exists()) {
						Log.i(TAG, "@@@@ waitRefresh2 index.html found! " + source.toString()
								+ ":"
								+ source.getAbsolutePath());
						BufferedReader reader = null;

						try {
							reader = new BufferedReader(
									new FileReader(context.getExternalFilesDir(null) + "/www/index.html"));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						// log the file line by line
						String line = null;
						try {
							while ((line = reader.readLine()) != null) {
								Log.i(TAG, line);
							}
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else
						Log.i(TAG, "@@@@ waitRefresh2 *** index.html not found! ***");

					// The reload runs whether or not the file was found.
					if(webView != null) {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Log.i(TAG, "@@@@ waitRefresh3 *** reloading index.html ***");
								webView.loadUrl(context.getExternalFilesDir(null) + "/www/index.html");
								// refresh 5 seconds later, without holding up the UI thread
								webView.postDelayed(new Runnable() {
									public void run() {
										Log.i(TAG, "*** webView.refresh() ***");
										webView.refresh();
									}
								}, 5000);
							}
						});
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

			}
		};

		thread.start();
	}

}
