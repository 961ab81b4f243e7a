/*
 * A Timer that shows a "Slow Network Detected" alert on the Activity's UI thread once a delay has
 * passed. start schedules the current Notify task to run first after the delay and then again
 * every delay milliseconds until cancel is called. restart cancels that task and schedules a new
 * Notify once, using the stored delay. cancel sets the flag and stops the whole Timer, after which
 * java.util.Timer rejects any further schedule call. The context must be an Activity, because
 * Notify casts it to one.
 */
package com.pelrefen.mcba.base.progressTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadTimer extends Timer {
	
	private static final String TAG = "DownloadTimer";
	private Context context = null;

	/**
	 * restart uses this 30000 ms default if start was never called.
	 */
	private long delay = 30000;
	private boolean isCancelled = false;

	/**
	 * restart replaces this task, because a cancelled TimerTask cannot be scheduled again.
	 */
	TimerTask timerTask = new Notify();
	
	// Specifying a timer, using activity for the UI thread
    public DownloadTimer(Context currentContext)
    {
    	context = currentContext;
    }
    
    // cancel the timer
    public void cancel()
    {
    	Log.i(TAG,"*** cancelling super timer... ***");

		Log.i(TAG,"*** setting this.cancelled = true ... ***");
		setCancelled(true);

		super.cancel();
    }
    
    // start the timer, timer will perform tasks after specified delay
    public void start(long delay)
    {
    	this.setDelay(delay);
    	// For example, start(30000) shows the alert at 30 s, 60 s, 90 s and so on until cancel.
    	schedule(timerTask, delay, delay);
    }
    
    // cancel and restart the timer
    public void restart()
    {
    	timerTask.cancel();
    	timerTask = new Notify();
    	// This schedule has no period, so the new task fires only once.
    	schedule(timerTask, getDelay());
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Prints a message and does nothing else.
     */
    public static void main(String[] args) 
    {
    	System.out.println("download started...");
    }

	public boolean isCancelled() {
		return isCancelled;
	}

	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

    // the task(s) to be performed by the timer
    private class Notify extends TimerTask
    {
		/**
		 * Runs on the Timer's own thread, so the dialog is built inside runOnUiThread.
		 */
		public void run() 
    	{
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // API 21
						builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
					else
						builder = new AlertDialog.Builder(context);
					builder.setTitle("Slow Network Detected")
							.setMessage("Please check your internet connection.")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								// The handler is empty, so the button only dismisses the dialog.
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
			});
    	}
    }
}
