/*
 * Receives Firebase Cloud Messaging pushes and routes each data payload by its "type" string.
 * Promo messages become an in-app broadcast or a notification, and chat messages go to the chat
 * screen, the main activity or the conversation list. Proximity messages register one geofence
 * through the Google Play services location APIs. The geofence path rebuilds the GoogleApiClient;
 * when the client is not connected yet, tryingToUploadGeo makes onConnected repeat the removal and
 * upload. onConnected also reads the last known location and starts periodic location updates once
 * fine location permission is granted, and asks for the permission otherwise.
 */
package com.pelrefen.mcba.base;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrefen.mcba.base.chat.ChatActivity;
import com.pelrefen.mcba.base.connection.JsonWebbConnection;
import com.pelrefen.mcba.base.messages.WriteLog;
import com.pelrefen.mcba.base.permissions.PermissionEverywhere;
import com.pelrefen.mcba.base.permissions.PermissionResponse;
import com.pelrefen.mcba.base.permissions.PermissionResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the connection listener, the failure listener, the location listener and
 * the result callback for geofence add and remove calls, so every Play services result comes back
 * to this object.
 */
public class McbaFirebaseMessagingService extends FirebaseMessagingService implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener, ResultCallback<Status> {

    private static final String TAG = "McbaFirebaseMsgService";
    /**
     * Holds the fences for the next upload; proxiblast clears it and adds one fence, and
     * getGeofencingRequest hands the whole list to the request.
     */
    private final ArrayList<Geofence> mGeofenceList = new ArrayList<>();
    /**
     * Every notification posted by this service uses id 1, so each new one replaces whichever
     * notification from here is still showing.
     */
    private static final int NOTIFICATION_ID = 1;
    private final PendingIntent mGeofencePendingIntent = null;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set when removeAllGeoFences or uploadGeofences finds the client disconnected, so onConnected
     * knows to redo both; only cleared when an upload actually goes ahead.
     */
    private boolean tryingToUploadGeo = false;
    private Location lastLocation;
    /**
     * Kept in a field so getGeofencePendingIntent can copy the latest proximity message into the
     * transition service's extras.
     */
    private String proxiMsg = "";

    private String logUrl = "http://backend.example/wp-content/plugins/app-plugin/catchLog.php";
    private WriteLog writeLog = new WriteLog(logUrl);

    /**
     * All diagnostic text from this class goes through writeLog with a fixed source tag.
     */
    private void print(String msg){
        writeLog.log( msg, "{java} McbaFirebaseMessagingService" );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is only built here; proxiblast replaces it and calls connect, so nothing
        // connects until a proximity message arrives.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        writeLog.log( "onMessageReceived called...", "McbaFirebaseMessagingService");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            JSONObject data;

            try {
                // The payload map has string values only, so every field below is read with
                // getString, and a missing key throws JSONException into the catch at the end.
                data = new JSONObject(remoteMessage.getData());

                // Stays -1 when the type string matches no case, which lands in the default branch
                // and does nothing; a missing "type" key throws before this switch.
                int type = -1;

                switch (data.getString("type")) {
                    case "toggleAdmin":
                        type = 0;
                        break;

                    case "promoblast":
                        type = 1;
                        break;

                    case "proxiblast":
                        type = 2;
                        break;

                    case "activity_chat":
                        type = 3;
                        break;

                    case "launch":
                        type = 4;
                        break;
                }

                switch (type) {
                    case 0:
                        // toggleAdmin is recognised but triggers no action.
                        break;

                    case 1:
                        String msg = data.getString("message");
                        sendNotification(msg);
                        break;

                    case 2:
                        // Stored before proxiblast runs so the geofence pending intent carries it;
                        // any of the five keys missing throws and no fence is registered.
                        proxiMsg = data.getString("message");
                        String latStr = data.getString("latitude");
                        String lonStr = data.getString("longitude");
                        String radStr = data.getString("radius");
                        String durStr = data.getString("expires");
                        proxiblast(proxiMsg, latStr, lonStr, radStr, durStr);
                        break;

                    case 3:
                        print("recording ack in database...");
                        print("calling sendChat...");
                        sendChat(data);
                        break;

                    case 4:
                        // update MCBAActivity UI with info.
                        if (MCBAActivity.running && MCBAActivity.staticInstance != null) {
                            // A launch message only refreshes MCBAActivity through a local
                            // broadcast; when that activity is not running the message is dropped.
                            Intent broadcast = new Intent("awm.android.mcba.internal");
                            broadcast.putExtra("BROADCAST_NOTIFY", MCBAActivity.BROADCAST_NOTIFY.UPDATE);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                        }
                        break;

                    default:
                        break;
                }
            } catch ( JSONException ex ) {
                Log.e(TAG, ex.getMessage());
            }

        } else if (remoteMessage.getNotification() != null) {
            // A notification-only push reaches here just when the data map is empty, so a message
            // with both parts follows the data path.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Reads sender, date and message; if any is missing it returns before any request is made,
     * otherwise posts the three as parameters and logs the response.
     */
    private void recordAck(JSONObject data){
        String senderID = "", timestamp = "", message = "";
        try {
            senderID = data.getString("sender_id");
            timestamp = data.getString("date");
            message = data.getString("message");
        } catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        JsonWebbConnection conn = new JsonWebbConnection("http://backend.example/wp-content/plugins/app-plugin/recordAck.php" );
        conn.addParameter( "sender_id", senderID );
        conn.addParameter( "date", timestamp );
        conn.addParameter("message", message);

        Object resp = conn.getResponse();
        // String.valueOf turns a null response into the text "null" instead of throwing.
        writeLog.log( String.valueOf(resp), "{java} JsonWebbConnection::recordAck()" );
    }

    /**
     * Picks one of three paths: ChatActivity running wins over MCBAActivity running, and if
     * neither runs a tappable notification plus a conversation-list broadcast is used.
     */
    private void sendChat(JSONObject data){
        print( "sendChat called..." );
        NotificationManager nm = (NotificationManager) this.getSystemService (Context.NOTIFICATION_SERVICE);
        Settings set = Settings.getInstance();
        // Defaults stay empty strings for fields not read; reading stops at the first missing key,
        // so a payload lacking "sender" still delivers message and time but sends empty sender,
        // token and photo URL.
        String message = "", time = "", photoURL = "", sender = "", senderToken = "";

        try {
            message = data.getString("message");
            time = data.getString("date");
            sender = data.getString("sender");
            // a missing conversation id stops reading the remaining fields
            data.getString("conversation_id");
            senderToken = data.getString("token");
            photoURL = data.getString("photoURL");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            print( "*** ERROR: " + ex.getMessage() + " ***" );
        }

        if ( ChatActivity.running ) {
            // notify the running ChatActivity of the new message.
            print( "ChatActivity.running..." );

            Intent broadcast = new Intent( "awm.android.mcba.activity_chat" );
            broadcast.putExtra( "message", message );
            broadcast.putExtra( "time", time );
            broadcast.putExtra( "photoURL", photoURL );
            broadcast.putExtra( "sender", sender );
            broadcast.putExtra( "senderToken", senderToken );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Log.d(TAG, "notification when ChatActivity is running.");

            Notification chatNoti = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big))
                .setColor(Color.GREEN)
                .setContentTitle(set.getAppName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentText(message)
                .setAutoCancel(true)
                .build();

            // The sound comes from this notification; the broadcast after it delivers the message
            // contents to the open chat.
            nm.notify( NOTIFICATION_ID, chatNoti );
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);


        } else if ( MCBAActivity.running ) {
            print( "MCBAActivity.running" );
            // start the ChatActivity
            Intent cActivity = new Intent( this, ChatActivity.class );
            cActivity.putExtra( "message", message );
            cActivity.putExtra( "time", time );
            cActivity.putExtra( "photoURL", photoURL );
            cActivity.putExtra( "sender", sender );
            cActivity.putExtra( "senderToken", senderToken );
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            cActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Log.d(TAG, "notification when MCBAActivity is running.");

            Notification chatNoti = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big))
                .setColor(Color.GREEN)
                .setContentTitle(set.getAppName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentText(message)
                .setAutoCancel(true)
                .build();

            nm.notify( NOTIFICATION_ID, chatNoti );
            startActivity( cActivity );

        } else {
            print( "neither ChatActivity or MCBAActivity running." );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Tapping the notification opens ChatActivity; SINGLE_TOP with CLEAR_TOP reuses an
            // existing instance at the top instead of stacking a new one.
            Intent intent = new Intent(this, ChatActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("message", message);
            intent.putExtra("time", time);
            intent.putExtra("photoURL", photoURL);
            intent.putExtra("sender", sender);
            intent.putExtra("senderToken", senderToken);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT means a later chat notification rewrites the
            // extras of the same PendingIntent, so a tap always shows the newest message.
            PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "notification compat when neither chat activity or mcba activity are running.");

            NotificationCompat.Builder chatNoti = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big))
                .setColor(Color.GREEN)
                .setContentTitle(set.getAppName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentText(message)
                .setAutoCancel(true);

            chatNoti.setContentIntent( pendingIntent );
            nm.notify( NOTIFICATION_ID, chatNoti.build() );


            // let the conversation list know about the new message.
            Intent broadcast = new Intent( "awm.android.mcba.update_conversation_list" );
            broadcast.putExtra( "message", message );
            broadcast.putExtra( "time", time );
            broadcast.putExtra( "photoURL", photoURL );
            broadcast.putExtra( "sender", sender );
            broadcast.putExtra( "senderToken", senderToken );
            // Sent even though no activity is running, so only receivers registered elsewhere in
            // the process will see it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);


        }
    }
    /**
     * Shows a message to the user: broadcast to MCBAActivity when it is running,
     * otherwise posted as a notification.
     *
     * @param message text to show
     */
    private void sendNotification(String message) {
        // The app name from Settings is the notification title on this path.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        Settings set = Settings.getInstance();

        // Both the running flag and a non-null static instance are required before the message is
        // handed to the activity instead of the notification tray.
        if( MCBAActivity.running && MCBAActivity.staticInstance != null ) {
            Log.d(TAG, "Broadcasting message foreground");
            Intent broadcast = new Intent("awm.android.mcba.internal");
            broadcast.putExtra("BROADCAST_NOTIFY", MCBAActivity.BROADCAST_NOTIFY.PROMO_BLAST);
            broadcast.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        } else {
            Log.d(TAG, "*** send notification when app is not running. ***");
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(this, MCBAActivity.class);
            // The custom action lets MCBAActivity tell a promo tap apart from a normal launch; the
            // message rides along as an extra.
            intent.setAction("mcba.promoblast");
            intent.putExtra("message", message);
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP );

            PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big))
                .setColor(Color.GREEN)
                .setContentTitle(set.getAppName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentText(message)
                .setPriority( NotificationCompat.PRIORITY_MAX )
                .setAutoCancel(true);
            // Without this content intent, tapping the notification would only dismiss it because
            // of auto-cancel.
            mNotificationBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify( NOTIFICATION_ID, mNotificationBuilder.build() );
        }
    }

    /**
     * Synchronized with onConnected so the fence list and retry flag are not changed while a
     * reconnect is uploading.
     */
    private synchronized void proxiblast( String message, String latStr, String lonStr, String radStr, String durStr ) {
        double latitude;
        double longitude;
        float radius;
        long duration;

        try {
            // Any unparsable string, including an empty one, throws NumberFormatException and the
            // method returns before the client is touched.
            latitude = Double.parseDouble(latStr);
            longitude = Double.parseDouble(lonStr);
            radius = Float.parseFloat(radStr);
            duration = Long.parseLong(durStr);
            // "expires" is in hours: "2" becomes 2 × 3,600,000 = 7,200,000 ms for the fence
            // expiration.
            duration = duration * 3600000L;
        } catch ( NumberFormatException ex) {
            ex.printStackTrace();
            return;
        }

        // proxiblast
        buildGoogleApiClient();
        // connect returns before the connection exists, so the remove and upload just below
        // usually see a disconnected client, set tryingToUploadGeo and are redone in onConnected.
        mGoogleApiClient.connect();
        removeAllGeoFences();
        // Clearing first keeps a single fence per proximity message instead of accumulating old
        // ones.
        mGeofenceList.clear();
        addGeoFence(message, latitude, longitude, radius, duration);
        uploadGeofences();
    }

    private void removeAllGeoFences(){
        // check for connection issues
        if ( !mGoogleApiClient.isConnected() ) {
            tryingToUploadGeo = true;
            Log.d( TAG, "removeAllGeoFences" + getString( R.string.not_connected ) );
            return;
        }
        Log.d( TAG, "Removing All Geo Fences" );
        // Removal is keyed on the pending intent, so every fence registered with the same intent
        // is dropped; the outcome arrives in onResult.
        LocationServices.GeofencingApi.removeGeofences( mGoogleApiClient, getGeofencePendingIntent() ).setResultCallback( this );
    }

    // proxiblast
    private synchronized void buildGoogleApiClient() {
        // the previous client and its location updates are let go first
        if ( mGoogleApiClient != null ) {
            // Location updates can only be removed through a connected client, hence the check
            // before disconnecting.
            if ( mGoogleApiClient.isConnected() )
                LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this );
            mGoogleApiClient.disconnect();
        }
        // A fresh client is built for each proximity message, with the same callbacks as in
        // onCreate.
        mGoogleApiClient = new GoogleApiClient.Builder( this )
            .addConnectionCallbacks( this )
            .addOnConnectionFailedListener( this )
            .addApi( LocationServices.API )
            .build();
    }

    // proxiblast
    private void addGeoFence( String message, double latitude, double longitude, float radius, long duration )
    {
        // The fixed request id means a new fence with the same id replaces an earlier one; both
        // entering and leaving the circle are reported.
        mGeofenceList.add( new Geofence.Builder()
            .setRequestId( "location1" )
            .setCircularRegion( latitude, longitude, radius )
            .setExpirationDuration( duration )
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
            .build() );


        Log.i( TAG, "msg:" + message + " latitude:" + latitude + " longitude:" + longitude + " radius:" + radius + " duration:" + duration );

        // Save new values in shared preferences
        Settings set = Settings.getInstance();
        // SharedPreferences has no double setter, so latitude and longitude are stored as raw long
        // bits and must be read back with Double.longBitsToDouble; the duration is not saved.
        SharedPreferences.Editor e = getSharedPreferences( set.getPREF_NAME(), Context.MODE_PRIVATE ).edit();
        e.putLong( set.getKEY_GEOFENCE_LAT(), Double.doubleToRawLongBits(latitude) );
        e.putLong( set.getKEY_GEOFENCE_LON(), Double.doubleToRawLongBits(longitude) );
        e.putFloat( set.getKEY_GEOFENCE_RAD(), radius );
        e.putString( set.getKEY_GEOFENCE_MSG(), message );
        e.apply();
    }

    /**
     * Points transitions at GeofenceTransitionsIntentService with the app name and current
     * proxiMsg; request code 0 and FLAG_UPDATE_CURRENT keep one PendingIntent whose extras are
     * refreshed, so removal and adding target the same intent.
     */
    private PendingIntent getGeofencePendingIntent() {
        Settings set = Settings.getInstance();

        if ( mGeofencePendingIntent != null )
            return mGeofencePendingIntent;

        Intent intent = new Intent( this, GeofenceTransitionsIntentService.class );
        intent.putExtra( "title", set.getAppName() );
        intent.putExtra( "message", proxiMsg );
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // proxiblast
    private void uploadGeofences() {
        Log.i( TAG, "Trying to upload " + mGeofenceList.size() + " geofences..." );
        // Registering fences needs a connected client; otherwise the flag defers the upload to
        // onConnected.
        if ( !mGoogleApiClient.isConnected() ) {
            tryingToUploadGeo = true;
            Log.d( TAG, "uploadGeofences " + getString( R.string.not_connected ) );
            return;
        }
        tryingToUploadGeo = false;
        Log.i( TAG, "Uploading geofences..." );
        try {
            // addGeofences throws SecurityException when fine location permission is not granted,
            // which is caught and logged below.
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent())
                .setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            logSecurityException( securityException );
        }
    }

    // proxiblast
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an enter initial trigger, a device already inside the circle at registration gets
        // an enter event right away.
        builder.setInitialTrigger( GeofencingRequest.INITIAL_TRIGGER_ENTER );
        builder.addGeofences( mGeofenceList );
        return builder.build();
    }

    // proxiblast
    private void logSecurityException( SecurityException securityException ) {
        // Only logs; the fence is not registered and nothing retries here.
        Log.e( TAG, "Invalid location permission. " + "You need to use ACCESS_FINE_LOCATION with geofences", securityException );
    }

    // proxiblast
    @Override
    public synchronized void onConnected( Bundle connectionHint ) {
        Log.i( TAG, "Connected to GoogleApiClient" );

        // Removal runs before upload so the old fence is gone before the new list is added; both
        // are asynchronous and report to onResult.
        if ( tryingToUploadGeo ) {
            removeAllGeoFences();
            uploadGeofences();
        }

        // Runs on every connection, so each proximity message also restarts location tracking.
        getLastKnownLocation();
    }

    // proxiblast
    @Override
    public void onConnectionSuspended( int i ) {
        Log.i( TAG, "Connection suspended" );
        // Reconnecting on suspension leads back into onConnected, which retries any pending
        // upload.
        mGoogleApiClient.connect();
    }

    // proxiblast
    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {
        Log.i( TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode() );
    }

    // proxiblast
    @Override
    public void onResult( Status status ) {
        // Both add and remove results arrive here; failures have their status code turned into
        // text by GeofenceErrorMessages.
        if ( status.isSuccess() )
            Log.e(TAG, "Successful GeoFence Added or Removed");
        else
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, status.getStatusCode()));
    }

    // proxiblast
    @Override
    public void onLocationChanged( Location location ) {
        // Each update only replaces the stored location; nothing else reads it here.
        lastLocation = location;
    }

    // proxiblast
    private void getLastKnownLocation() {
        Log.d( TAG, "getLastKnownLocation()" );

        Log.d( TAG, "*** checking permission in getLastKnownLocation()... ***" );
        // Without permission the request is started and the method returns; the callback only acts
        // on denial, so a grant does not rerun this method.
        if ( !checkPermission() ) {
            askPermission();
            return;
        }

        lastLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );

        // Updates start whether or not a cached location exists; a null result only adds a
        // warning.
        if ( lastLocation != null ) {
            startLocationUpdates();

        } else {
            Log.w( TAG, "No location retrieved yet" );
            startLocationUpdates();
        }
    }

    // proxiblast
    private void startLocationUpdates(){
        // Balanced power accuracy with a 15 × 60,000 = 900,000 ms (15 minute) interval, accepting
        // updates as often as every 60,000 ms.
        LocationRequest request = LocationRequest.create()
            .setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY )
            .setInterval( 15 * 60000 )
            .setFastestInterval(60000);

        // requestLocationUpdates throws SecurityException without fine location permission, so it
        // is checked again here.
        if (!checkPermission())
            return;

        LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, request, this );
    }

    // proxiblast
    private GeofencingRequest createGeofenceRequest(Geofence geofence){
        // Builds a request holding just the given fence, with the same enter initial trigger as
        // getGeofencingRequest.
        return new GeofencingRequest.Builder()
            .setInitialTrigger( GeofencingRequest.INITIAL_TRIGGER_ENTER )
            .addGeofence( geofence )
            .build();
    }

    // proxiblast
    private PendingIntent createGeofencePendingIntent(){
        if ( mGeofencePendingIntent != null )
            return mGeofencePendingIntent;

        // Same component and request code as getGeofencePendingIntent, so it resolves to the same
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with this intent's, which
        // carries none.
        Intent intent = new Intent( this, GeofenceTransitionsIntentService.class );
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // proxiblast
    private boolean checkPermission(){
        Log.d( TAG, "checkPermission()" );
        int permissionState = ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION );
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    // proxiblast
    private void askPermission(){
        Settings set = Settings.getInstance();

        // Asks for fine location with request code 123, the app name as title, a rationale string
        // and the small icon; the last argument is true when MCBAActivity is not visible.
        PermissionEverywhere.getPermission( getApplicationContext(),
            new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 123,
            set.getAppName(),
            getString( R.string.permissionLoc ),
            R.drawable.ic_notification_small )
            .enqueue( new PermissionResultCallback() {
                @Override
                public void onComplete( PermissionResponse permissionResponse) {
                    // Only a denial leads anywhere; a grant needs no further action in this
                    // callback.
                    if ( !permissionResponse.isGranted() )
                        permissionsDenied();
                }
            }, !MCBAActivity.isVisible );
    }

    private void permissionsDenied() {
        Log.w( TAG, "permissionsDenied()" );
        // The denial text goes through sendNotification, so it appears as a broadcast or a
        // notification depending on whether MCBAActivity is running.
        sendNotification( getString( R.string.permission ) );
    }

    /**
     * Posts a fixed "Alert" notification with the default sound that opens ChatActivity; it shares
     * id 1 and replaces any other notification from this service.
     */
    private void playSound() {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP );

        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_big))
            .setColor(Color.GREEN)
            .setContentTitle("Alert")
            .setStyle(new NotificationCompat.BigTextStyle().bigText("Alert"))
            .setSound(defaultSoundUri)
            .setContentText("Alert")
            .setAutoCancel(true);
        mNotificationBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify( NOTIFICATION_ID, mNotificationBuilder.build() );
    }
}
