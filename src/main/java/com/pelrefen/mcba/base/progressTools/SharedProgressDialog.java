/*
 * A ProgressDialog that counts its instances in a static counter shared by all of them. Each
 * constructor call increments it, and only an explicit decrementRunningInstances call lowers it.
 */
package com.pelrefen.mcba.base.progressTools;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class SharedProgressDialog extends ProgressDialog {

	private static int runningInstances = 0;
	private static final String TAG = "SharedProgressDialog";

	public SharedProgressDialog(Context context) {
		super(context);
		incrementRunningInstances();
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG, "*** mcba progress bar started! ***");
	}

	public void incrementRunningInstances(){
		runningInstances++;
	}

	public void decrementRunningInstances(){
		runningInstances--;
	}

	/**
	 * Returns the class-wide count, so every instance gives the same value.
	 */
	public int getRunningInstances(){
		return runningInstances;
	}

}
