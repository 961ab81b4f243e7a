package com.pelrefen.mcba.base.progressTools;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * An alert with a title and a message. show() may be called from any thread: the dialog is
 * shown on the activity's UI thread.
 */
public class McbaAlert {

	private final Activity activity;
	private String title = "";
	private String message = "";

	public McbaAlert(Activity activity) {
		this.activity = activity;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
