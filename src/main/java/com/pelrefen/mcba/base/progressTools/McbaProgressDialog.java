/*
 * A ProgressDialog that works like the platform one but logs a message each time the dialog
 * starts.
 */
package com.pelrefen.mcba.base.progressTools;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class McbaProgressDialog extends ProgressDialog {

	public McbaProgressDialog(Context context) {
		super(context);
	}

	private static final String TAG = "McbaProgressDialog";

	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG, "*** mcba progress bar started! ***");
	}

}
