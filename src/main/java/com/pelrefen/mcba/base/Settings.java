/*
 * Process-wide singleton holding server addresses, site values, the signed-in user's details,
 * Firebase handles and colors, mostly as plain in-memory fields with getters and setters. A few
 * methods also read or write the "mcba_settings" preferences file: the email, first and last name,
 * push id and points. The geofence key names it hands out index that same file. The latch's count
 * drops only through countDown by a holder of getLatch(). Only getInstance is synchronized; the
 * fields themselves are read and written without locking.
 */
package com.pelrefen.mcba.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Settings - the application settings singleton. The server addresses come from the master
 * server (WebbThread) and are kept in the shared preferences file getPREF_NAME().
 */
public class Settings {

    private static final String PREF_NAME = "mcba_settings";
    private static Settings instance = null;

    /**
     * Starts at one, meaning settings are not yet loaded. A CountDownLatch cannot be raised again,
     * so once released it stays released for the process, and resetDefaultSettings does not bring
     * back the waiting path in MCBAActivity.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    private String baseUrl = "";
    private String pushUrl = "";
    private String proxyUrl = "";
    private String mcbaDir = "";
    private String shopDir = "";
    private String gcmKey = "";
    private int mcbaId = 0;
    public String GCM_SERVERKEY = "";
    private String appName = "";

    private String this_sign_in_email = "";
    private String this_display_name = "";
    private HashMap<String, String> displayNames = new HashMap<>();

    /**
     * Fetched when the singleton is built on the first getInstance call, so the Firebase app must
     * be initialised before then.
     */
    private FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
    private FirebaseUser mFirebaseUser = null;
    private DatabaseReference mFirebaseDatabaseReference = null;

    private String base_color;
    private String background_color;
    private String page_color;
    private String text_color;

    private Settings() {
    }

    /**
     * Synchronized so two threads making the first call at once, such as a worker thread and the
     * UI thread, cannot build two instances.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Puts back the defaults: the master server from the app's resources and no site yet.
     */
    public void resetDefaultSettings(Context context) {
        // Only proxyUrl and appName get real values; the other addresses and keys are blanked.
        // mcbaId, the user fields, the Firebase handles and the colors keep whatever they held.
        proxyUrl = context.getString(R.string.proxy_url);
        baseUrl = "";
        pushUrl = "";
        mcbaDir = "";
        shopDir = "";
        gcmKey = "";
        GCM_SERVERKEY = "";
        appName = context.getString(R.string.app_name);
    }

    /**
     * Takes the values that belong to this install: the app's name and the user stored on the
     * device.
     */
    public void setMcbaSettings(Context context) {
        appName = context.getString(R.string.app_name);
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The current in-memory email is the fallback, so a file without "email" leaves it
        // unchanged. The display name is not restored here.
        this_sign_in_email = prefs.getString("email", this_sign_in_email);
    }

    public int getRewardsPoints(Context context) {
        // Gives 0 when no points were ever stored.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("points_on_device", 0);
    }

    /**
     * The stored first and last name of the user.
     */
    public String getDisplayName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing names read as empty, and trim drops the joining space: "Pat" and "" give "Pat",
        // and two missing names give "".
        return (prefs.getString("first_name", "") + " " + prefs.getString("last_name", "")).trim();
    }

    /**
     * Records the signed-in user, in the settings and in the shared preferences.
     */
    public void setUserInfo(Context context, String pushid, String email, String firstName, String lastName) {
        this_sign_in_email = email;
        // Unlike getDisplayName, this joined name is not trimmed, so "Pat" and "" give "Pat ".
        this_display_name = firstName + " " + lastName;
        SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        e.putString("pushid", pushid);
        e.putString("email", email);
        e.putString("first_name", firstName);
        e.putString("last_name", lastName);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so getDisplayName sees the new names immediately.
        e.apply();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Compared case-insensitively to avoid repeating the maker. Maker "Google" with model
        // "google Pixel" gives "Google Pixel"; maker "samsung" with model "SM-G950" gives "Samsung
        // SM-G950".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Only the first character is uppercased and the rest is left as it is; null and "" are
        // returned unchanged.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    public String getPREF_NAME() {
        return PREF_NAME;
    }

    public String getAppName() {
        return appName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getMcbaDir() {
        return mcbaDir;
    }

    public void setMcbaDir(String mcbaDir) {
        this.mcbaDir = mcbaDir;
    }

    public String getShopDir() {
        return shopDir;
    }

    public void setShopDir(String shopDir) {
        this.shopDir = shopDir;
    }

    public String getGcmKey() {
        return gcmKey;
    }

    public void setGcmKey(String gcmKey) {
        this.gcmKey = gcmKey;
    }

    public int getMcbaId() {
        return mcbaId;
    }

    public void setMcbaId(int mcbaId) {
        this.mcbaId = mcbaId;
    }

    public String getThis_sign_in_email() {
        return this_sign_in_email;
    }

    public void setThis_sign_in_email(String this_sign_in_email) {
        this.this_sign_in_email = this_sign_in_email;
    }

    public void setThis_display_name(String this_display_name) {
        this.this_display_name = this_display_name;
    }

    public HashMap<String, String> getDisplayNames() {
        // Returns the live map, not a copy, so changes a caller makes show up in these settings.
        return displayNames;
    }

    public void setDisplayNames(HashMap<String, String> displayNames) {
        this.displayNames = displayNames;
    }

    public FirebaseAuth getmFirebaseAuth() {
        return mFirebaseAuth;
    }

    public void setmFirebaseAuth(FirebaseAuth mFirebaseAuth) {
        this.mFirebaseAuth = mFirebaseAuth;
    }

    public FirebaseUser getmFirebaseUser() {
        return mFirebaseUser;
    }

    public void setmFirebaseUser(FirebaseUser mFirebaseUser) {
        this.mFirebaseUser = mFirebaseUser;
    }

    public DatabaseReference getmFirebaseDatabaseReference() {
        return mFirebaseDatabaseReference;
    }

    public void setmFirebaseDatabaseReference(DatabaseReference mFirebaseDatabaseReference) {
        this.mFirebaseDatabaseReference = mFirebaseDatabaseReference;
    }

    public FirebaseInstanceId getmFirebaseInstanceId() {
        // Not cached in a field: each call asks FirebaseInstanceId.getInstance().
        return FirebaseInstanceId.getInstance();
    }

    public String getBase_color() {
        return base_color;
    }

    public void setBase_color(String base_color) {
        this.base_color = base_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public void setPage_color(String page_color) {
        this.page_color = page_color;
    }

    public void setText_color(String text_color) {
        this.text_color = text_color;
    }

    public String getKEY_GEOFENCE_LAT() {
        // Fixed key names in the getPREF_NAME() file. GeofenceActivity reads latitude and
        // longitude under them as long bits and the radius as a float.
        return "geofence_lat";
    }

    public String getKEY_GEOFENCE_LON() {
        return "geofence_lon";
    }

    public String getKEY_GEOFENCE_RAD() {
        return "geofence_rad";
    }

    public String getKEY_GEOFENCE_MSG() {
        return "geofence_msg";
    }
}
