/*
 * Builds and posts a high-priority notification whose tap opens PermissionActivity. The request
 * code, permission list and result receiver travel to it as extras, so the permission dialog
 * appears only after the user taps. The notification id is the caller's request code.
 */
package com.pelrefen.mcba.base.permissions;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

class NotificationHelper {

    private final static String TAG = "NotificationHelper";
    /**
     * Every call uses this same PendingIntent request code, which is why all notifications from
     * here map to one PendingIntent.
     */
    public final static int REQUEST_CODE_PUSH = 77;

    public static void sendNotification(Context ctxt,
                                 String[] permissions,
                                 int requestCode,
                                 String pushTitle,
                                 String pushMessage,
                                 int smallIconId,
                                 ResultReceiver resultReceiver) {

        Log.i(TAG, "*** sending notification ***");
        Intent intent = new Intent(ctxt, PermissionActivity.class);
        intent.putExtra(Const.REQUEST_CODE, requestCode);
        intent.putExtra(Const.PERMISSIONS_ARRAY, permissions);
        // ResultReceiver is Parcelable, so it can ride in the intent and let the activity send its
        // answer back to whoever created it.
        intent.putExtra(Const.RESULT_RECEIVER, resultReceiver);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // a newer request's receiver replaces that of one still waiting in the notification
        PendingIntent pIntent = PendingIntent.getActivity(ctxt, REQUEST_CODE_PUSH, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound =
                RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Auto-cancel removes the notification once it is tapped, and the content intent is the
        // one-shot PendingIntent built above.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat
                        .Builder(ctxt)
                        .setSmallIcon(smallIconId)
                        .setContentTitle(pushTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage))
                        .setContentText(pushMessage)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[0])
                        .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(TAG, "*** executing notify... ***");
        // Because the id is requestCode, a later notification posted with the same code replaces
        // this one rather than adding a second.
        notificationManager.notify(requestCode, mBuilder.build());


    }
}
