/*
 * Launcher activity gated on Settings' latch. While the latch count is above zero, onCreate hands
 * off to WebbThread on a new thread and builds no view. Once settings are in, it shows either a
 * shop page in a McbaWebView or the retained McbaFragment. Promo blasts arrive three ways: the
 * launch intent's "mcba.promoblast" action, onNewIntent, and local broadcasts while the activity
 * is started. A blast that arrives before the settings is parked in a static field until a later
 * instance has a fragment. The public statics running, isVisible and staticInstance track this
 * activity's lifecycle.
 */
package com.pelrefen.mcba.base;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * MCBAActivity - the launcher and main screen. Until the settings latch is released it runs
 * WebbThread, which fetches the settings and starts this activity again; after that it hosts
 * the retained McbaFragment, whose view is the McbaWebView.
 */
public class MCBAActivity extends AppCompatActivity {

    public enum BROADCAST_NOTIFY { UPDATE, PROMO_BLAST }

    /**
     * running and staticInstance are set between onStart and onStop; isVisible is set between
     * onResume and onPause.
     */
    public static boolean running = false;
    public static boolean isVisible = false;
    public static MCBAActivity staticInstance = null;

    private static final String TAG = "MCBAActivity";
    private static final String FRAGMENT_TAG = "mcba_fragment";
    private McbaFragment mFragment = null;
    // a promo blast that opened the app before its settings came; WebbThread's restart does not carry it
    private static String pendingPromoblast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings settings = Settings.getInstance();

        // mFragment stays null on this path, so the showPromoblast call in onPostCreate does
        // nothing, and the blast waits in pendingPromoblast.
        if (settings.getLatch().getCount() > 0) {
            Log.i(TAG, "*** settings are not valid yet, starting WebbThread... ***");
            if ("mcba.promoblast".equals(getIntent().getAction())) {
                // The field is static, so it outlives this instance and is read by the instance
                // created later.
                pendingPromoblast = getIntent().getStringExtra("message");
            }
            new Thread(new WebbThread(this, getIntent().getStringExtra("type"))).start();
            return;
        }

        // The shop path returns before any fragment exists, so mFragment stays null. Blasts and
        // broadcasts are then ignored on this screen, and pendingPromoblast keeps its value.
        if ("shop".equals(getIntent().getStringExtra("type"))) {
            McbaWebView shopView = new McbaWebView(this);
            setContentView(shopView);
            shopView.loadUrl(settings.getBaseUrl() + settings.getShopDir());
            return;
        }

        FragmentManager fm = getFragmentManager();
        // On recreation, for example after rotation, the fragment manager already holds the
        // fragment under this tag. Reusing it avoids adding a second copy.
        mFragment = (McbaFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new McbaFragment();
            fm.beginTransaction().add(android.R.id.content, mFragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so mFragment is already assigned, or still null, when the launch
        // intent is checked.
        showPromoblast(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent, so a later onPostCreate after
        // recreation checks it rather than the first launch intent.
        setIntent(intent);
        showPromoblast(intent);
    }

    private void showPromoblast(Intent intent) {
        if (mFragment == null) {
            return;
        }
        // The intent's own blast is shown first. The pending one is cleared only once it is shown,
        // so it stays parked while intents carry their own blasts.
        if ("mcba.promoblast".equals(intent.getAction())) {
            mFragment.promoblast(intent.getStringExtra("message"));
        } else if (pendingPromoblast != null) {
            mFragment.promoblast(pendingPromoblast);
            pendingPromoblast = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        running = true;
        staticInstance = this;
        // Registered in onStart and unregistered in onStop, so the fragment gets these broadcasts
        // only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInternalReceiver,
                new IntentFilter("awm.android.mcba.internal"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        running = false;
        staticInstance = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInternalReceiver);
    }

    // Receiver for the messaging service's broadcasts while this screen is shown
    private final BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the shop screen or before settings arrive there is no fragment, and the broadcast
            // is dropped.
            if (mFragment == null) {
                return;
            }
            // A missing extra gives null, which matches neither branch.
            BROADCAST_NOTIFY notify = (BROADCAST_NOTIFY) intent.getSerializableExtra("BROADCAST_NOTIFY");
            if (notify == BROADCAST_NOTIFY.PROMO_BLAST) {
                mFragment.promoblast(intent.getStringExtra("message"));
            } else if (notify == BROADCAST_NOTIFY.UPDATE) {
                mFragment.update();
            }
        }
    };
}
