/*
 * Holds one permission request and delivers its answer either by blocking or by callback. Both
 * paths first check Util.hasPermission and answer granted at once when it passes. Otherwise they
 * hand PermissionActivity a ResultReceiver, either directly or through NotificationHelper. The
 * receiver builds a PermissionResponse from the grant results and permission array it gets back.
 * call() waits on a lock until that receiver fills response; enqueue() returns at once and passes
 * the response to the callback.
 */
package com.pelrefen.mcba.base.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

public class PermissionRequest {
    Context context;
    String[] permissions;
    int requestCode;
    /**
     * Filled by a receiver or by the granted branch; call() keeps waiting while it is null.
     */
    PermissionResponse response;
    String notificationTitle;
    String notificationText;
    int icon;

    public PermissionRequest(Context context, String[] permissions, int requestCode,
                             String notificationTitle, String notificationText, int icon) {
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.notificationTitle = notificationTitle;
        this.notificationText = notificationText;
        this.icon = icon;
    }

    public PermissionResponse call() throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // the answer arrives on the main thread, which would be waiting here for it
            throw new IllegalStateException("call() waits for the answer; use enqueue() on the main thread");
        }
        // When everything is already granted, the answer holds a single PERMISSION_GRANTED entry
        // whatever the number of permissions, and carries requestCode where the receiver path puts
        // the activity's result code.
        if (!Util.hasPermission(context, permissions)) {
            final Object lock = new Object();
            // The handler is bound to the main looper so the answer can be delivered while this
            // thread is blocked in wait(); a handler on the blocked thread could never run.
            ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    int[] results = resultData.getIntArray(Const.GRANT_RESULT);
                    String[] permissionArray = resultData.getStringArray(Const.PERMISSIONS_ARRAY);
                    // Setting response and notifying under the same lock as the wait loop means
                    // the notify cannot fall between the null check and wait().
                    synchronized (lock) {
                        response = new PermissionResponse(permissionArray, results, resultCode);
                        lock.notifyAll();
                    }
                }
            };
            NotificationHelper.sendNotification(context, permissions, requestCode, notificationTitle, notificationText,
                    icon, resultReceiver);

            //lock code
            synchronized (lock) {
                // The loop re-checks after each wakeup, so a spurious wakeup cannot return early;
                // an interrupt ends call() with InterruptedException instead of a response.
                while (response == null) {
                    lock.wait();
                }
            }

        } else {
            //Permission granted
            this.response = new PermissionResponse(permissions, new int[]{PackageManager.PERMISSION_GRANTED}, requestCode);
        }
        return this.response;
    }

    public void enqueue(final PermissionResultCallback callback, boolean useBackgroundNotification) {
        if (!Util.hasPermission(context, permissions)) {
            // new Handler() binds to the calling thread's looper, so enqueue() needs a thread with
            // a looper, and the callback runs on that thread.
            ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    int[] result = resultData.getIntArray(Const.GRANT_RESULT);
                    String[] permissionArray = resultData.getStringArray(Const.PERMISSIONS_ARRAY);
                    // The field keeps the answer too, while the callback is given a separate
                    // PermissionResponse built from the same arrays.
                    response = new PermissionResponse(permissionArray, result, resultCode);
                    callback.onComplete(new PermissionResponse(permissionArray, result, resultCode));
                }
            };
            // The background path only posts a notification, so the dialog waits for the user's
            // tap; the other path starts the activity immediately.
            if(useBackgroundNotification) {
                NotificationHelper.sendNotification(context, permissions, requestCode, notificationTitle, notificationText,
                        icon, resultReceiver);
            } else {
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra(Const.REQUEST_CODE, requestCode);
                intent.putExtra(Const.PERMISSIONS_ARRAY, permissions);
                intent.putExtra(Const.RESULT_RECEIVER, resultReceiver);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // NEW_TASK lets startActivity work when context is not an Activity, such as an
                // application or service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            //Permission granted
            callback.onComplete(new PermissionResponse(permissions, new int[]{PackageManager.PERMISSION_GRANTED}, requestCode));
        }
    }
}
