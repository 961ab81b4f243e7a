/*
 * Fetches the app's settings from a proxy server by POST and checks the returned result text. On
 * success it copies the values into the shared Settings singleton and saves them to shared
 * preferences. It then releases the Settings latch, starts MCBAActivity on the UI thread and
 * finishes the calling activity. On any failure it shows an alert, logs and returns early, so the
 * latch is not released and no activity is started. The work is blocking network I/O, so run() is
 * meant to execute on a worker thread.
 */
package com.pelrefen.mcba.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelrefen.mcba.base.progressTools.McbaAlert;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.goebl.david.WebbException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebbThread - Retrieves the application settings from the master server using the Webb
 * library, stores them in the shared preferences, releases the settings latch and then
 * starts the MCBAActivity.
 */
public class WebbThread implements Runnable {

    /**
     * Used both as a Context for preferences and the alert and to post UI work back to the main
     * thread.
     */
    private Activity mainActivity = null;
    private static final String TAG = "WebbThread";
    /**
     * Forwarded unchanged as the "type" extra of the MCBAActivity intent.
     */
    private String notifyType = ""; // the notifyType being passed by intent


    public WebbThread(Activity mainActivity, String notifyType) {
        this.notifyType = notifyType;
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        Log.i(TAG, " *** WebbThread: starting dave webb thread...");
        final Settings settings = Settings.getInstance();
        // Built before the request so that each failure branch below can show the same message.
        final McbaAlert alert = new McbaAlert(mainActivity);
        alert.setTitle("Failed to Initialize");
        alert.setMessage("Please check your network connection.");

        try {
            // fall back to the shared preferences when no mcba_id is set yet
            int id = settings.getMcbaId();
            // Zero is treated as "no id yet", so the stored id and proxy URL are loaded from
            // preferences; a nonzero id skips this and keeps whatever proxy URL Settings already
            // holds.
            if(id == 0) {
                SharedPreferences prefs = mainActivity.getSharedPreferences(
                        settings.getPREF_NAME(), Context.MODE_PRIVATE);
                id = prefs.getInt("mcba_id", 48);
                settings.setMcbaId(id);
                String proxyUrl = prefs.getString("proxy_url", mainActivity.getString(R.string.proxy_url));
                settings.setProxyUrl(proxyUrl);
                Log.i(TAG, "*** using proxy url: " + proxyUrl + " ***");
            }

            Webb webb = Webb.create();
            Log.i(TAG, "*** using: " + settings.getMcbaId() + " ***");
            Log.i(TAG, "*** mcba_id: " + id + " ***");
            Log.i(TAG, "*** getting settings using proxy url: " + settings.getProxyUrl());
            // ensureSuccess makes a non-success HTTP status throw WebbException, which lands in
            // the catch below instead of reaching the JSON parsing.
            Response<JSONObject> response = webb.post(settings.getProxyUrl())
                    .param("action", "settings")
                    .param("mcba_id", settings.getMcbaId())
                    .ensureSuccess()
                    .asJsonObject();
            Log.i(TAG, "*** printing json response in dave webb thread... ***");
            Log.i(TAG, "*** " + response.getResponseMessage() + " ***");
            JSONObject json = response.getBody();

            // getString throws JSONException when "result" is absent, which is also handled by the
            // catch.
            String result = json.getString("result");

            // These are substring tests checked in order, so a result such as
            // "partial_success_error" counts as success because the success branch is tested
            // first.
            if(result.contains("success")) {
                String pushUrl = json.getString("url");
                String gcmKey = json.getString("gcm_project");
                String gcmServerKey = json.getString("gcm_api_key");
                String baseUrl = json.getString("base_url");
                String mcbaDir = json.getString("mcba_dir");
                String shopDir = json.getString("shop_dir");
                Log.i(TAG, "*** getSettingsFromMasterServer: Success ***");
                Log.i(TAG, "*** gcm_project: " + gcmKey + " ***");

                // make sure that push_url and gcm_key is not null
                if (pushUrl == null || gcmKey == null ||
                        pushUrl.equalsIgnoreCase("null") ||
                        gcmKey.equalsIgnoreCase("null")) {
                    // JSONObject.getString turns a JSON null into the text "null", so the
                    // case-insensitive comparison is what catches missing values; in that case
                    // defaults are restored and the other fetched fields are ignored.
                    settings.resetDefaultSettings(mainActivity);
                } else {
                    settings.setPushUrl(pushUrl);
                    settings.setBaseUrl(baseUrl);
                    settings.setMcbaDir(mcbaDir);
                    settings.setShopDir(shopDir);
                    settings.setGcmKey(gcmKey);
                    // Assigned directly as a field, not through a setter like the other values.
                    settings.GCM_SERVERKEY = gcmServerKey;
                }

            } else if (result.contains("error")) {
                alert.show();
                Log.e(TAG, "*** getSettingsFromMasterServer: Error " + json + " ***");
                return;
            } else if (result.contains("failed")) {
                alert.show();
                Log.e(TAG, "*** getSettingsFromMasterServer: Failed " + json + " ***");
                return;
            } else {
                alert.show();
                Log.e(TAG, "*** getSettingsFromMasterServer: Failed, result: " + json.getString("result") + " ***");
                return;
            }

        } catch (JSONException | WebbException e) {
            Log.e(TAG, "*** getSettingsFromMasterServer: Failed, exception thrown " + e.getMessage() + " ***");
            Log.e(TAG, "*** returning... ***");
            e.printStackTrace();
            alert.show();
            return;
        }

        // Writes the current Settings, either fetched or defaults, so the fallback at the top of
        // run() can read them on a later start.
        SharedPreferences prefs = mainActivity.getSharedPreferences(
                settings.getPREF_NAME(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("base_url", settings.getBaseUrl());
        e.putString("push_url", settings.getPushUrl());
        e.putString("proxy_url", settings.getProxyUrl());
        e.putString("mcba_dir", settings.getMcbaDir());
        e.putString("shop_dir", settings.getShopDir());
        e.putString("gcm_key", settings.getGcmKey());
        e.putString("app_name", settings.getAppName());
        e.putInt("mcba_id", settings.getMcbaId());
        e.putString("gcm_server_key", settings.GCM_SERVERKEY);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        e.apply();

        Log.i(TAG, "*** Releasing latch!  Settings are now valid. ***");
        // Counted down only after the values are set and saved, so threads waiting on the latch
        // see complete settings.
        settings.getLatch().countDown();

        // startActivity is posted to the UI thread because run() executes on a worker thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "*** starting mcba activity... ***");
                Intent intent = new Intent(mainActivity, MCBAActivity.class);
                intent.putExtra("type", notifyType);
                Log.i(TAG, "*** starting new activity... ***");
                mainActivity.startActivity(intent);
            }
        });

        settings.setMcbaSettings(mainActivity);
        // finish is called from this worker thread and may run before the posted Runnable has
        // started MCBAActivity.
        mainActivity.finish();
    }
}
