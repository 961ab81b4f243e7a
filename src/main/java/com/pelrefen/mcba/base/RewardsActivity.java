/*
 * Shows the signed-in user's name, avatar and rewards point total, with a button that opens the
 * scanner screen. Signed-out users are sent to the sign-in screen. Otherwise it shows the stored
 * points and starts a background POST asking the server for the user's rewards by email. A success
 * reply is saved under points_on_device and shown; other replies and exceptions leave the stored
 * value. The lifecycle callbacks keep MCBAActivity.running true while this screen is started or
 * resumed.
 */
package com.pelrefen.mcba.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class RewardsActivity extends AppCompatActivity implements
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "RewardsActivity";

	private Context mContext;
	private GoogleApiClient mGoogleApiClient;

	private TextView mStatusTextView;
    private CircleImageView mImageView;
	private TextView mPointsValue;

	/**
	 * Firebase display name, or the Settings display name when that is null or empty.
	 */
	private String mUsername;
	/**
	 * Stays null when the account has no photo; updateRewards then shows the default icon.
	 */
	private String mPhotoUrl;
	private FirebaseUser mFirebaseUser;
	private FirebaseAuth mFirebaseAuth;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rewards);

		mContext = this;

		mUsername = "";

		// set the title in the status text
		mStatusTextView = findViewById(R.id.status_id);
		mPointsValue = findViewById(R.id.pointsLbl);
		mImageView = findViewById(R.id.messengerImageView);

		// Initialize FirebaseAuth
		mFirebaseAuth = FirebaseAuth.getInstance();
		mFirebaseUser = mFirebaseAuth.getCurrentUser();

		Settings settings = Settings.getInstance();

		// finish plus return means none of the setup below runs for a signed-out user.
		if (mFirebaseUser == null) {
			// Not signed in, launch the Sign In activity
			Intent noUser = new Intent(RewardsActivity.this,
					SignInActivity.class);
			noUser.putExtra("Caller", "RewardsActivity");
			RewardsActivity.this.startActivity(noUser);
			RewardsActivity.this.finish();
			return;
		} else {
			mUsername = mFirebaseUser.getDisplayName();
			if (mUsername == null || mUsername.isEmpty()) {
				mUsername = settings.getDisplayName(getBaseContext());
			}
			if (mFirebaseUser.getPhotoUrl() != null) {
				mPhotoUrl = mFirebaseUser.getPhotoUrl().toString();
			}
			// GoogleApiClient automatically manages the connection to
			// Google Play Services used for sign-in
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.enableAutoManage(this, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API)
					.build();
		}

		Button action = findViewById(R.id.scannerButton);
		action.setText(getString(R.string.open_camera));

		action.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(v.getContext(), ScannerFragmentActivity.class);
				RewardsActivity.this.startActivity(intent);
			}
		});

		// populate stored point total
		Integer points = settings.getRewardsPoints(this);
		// The raw stored number shown here is replaced right away by the formatted text set in
		// updateUI.
		mPointsValue.setText(String.valueOf(points));

		updateUI(mFirebaseUser);

	}

	/**
	 * Sets the name or signed-out text and starts the asynchronous fetch. It then shows the
	 * formatted stored points, which a successful fetch later replaces with "Total Rewards: N".
	 */
	private void updateUI(FirebaseUser user) {

		Settings settings = Settings.getInstance();

		if (user != null) {
			// user is currently logged in
			mStatusTextView.setText(mUsername);
            Log.i(TAG, "*** calling get rewards... ***");
			getRewards(user);
		} else {
			// user is currently signed out
			mStatusTextView.setText(R.string.signed_out);
		}

		Resources res = getResources();
		int points_int = settings.getRewardsPoints(RewardsActivity.this);

		// Capture points text string
		String points_text = String
				.format(res.getString(R.string.points_on_device), points_int);

		mPointsValue.setText(points_text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Invite is disabled every time the menu is prepared on this screen.
		menu.findItem(R.id.invite_menu).setEnabled(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.sign_out_menu) {
			// Ends both the Firebase and the Google session and clears local user fields before
			// opening sign-in; this activity is not finished.
			mFirebaseAuth.signOut();
			Auth.GoogleSignInApi.signOut(mGoogleApiClient);
			mFirebaseUser = null;
			mUsername = "";
			mPhotoUrl = null;
			startActivity(new Intent(this, SignInActivity.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// go back to mcba main
		Intent mcbaIntent = new Intent(this, MCBAActivity.class);
		startActivity(mcbaIntent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set true in onStart and onResume and false in onPause and onStop.
		MCBAActivity.running = true;

		Settings settings = Settings.getInstance();

		Resources res = getResources();
		// Reads the stored points again each time the screen comes back to the foreground.
		int points_int = settings.getRewardsPoints(RewardsActivity.this);

		// Capture points text string
		String points_text = String
				.format(res.getString(R.string.points_on_device), points_int);

		mPointsValue.setText(points_text);
	}

	@Override
	public void onPause() {
		super.onPause();
		MCBAActivity.running = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		MCBAActivity.running = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		MCBAActivity.running = false;
	}

	// firebase interface stuff -----------------------------

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// An unresolvable Google Play services error has occurred.
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}

	// holds the rewards value set on the worker thread
	private static class ResultHolder {
		public int value;
	}

	/**
	 * The request runs on a new thread because network calls on the main thread throw
	 * NetworkOnMainThreadException.
	 */
	private void getRewards(final FirebaseUser user) {

		// create new result object
		final ResultHolder mResult = new ResultHolder();

		// grab user's email address
		final String email = user.getEmail();


				new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					Settings settings = Settings.getInstance();

					Webb webb = Webb.create();

					// use the base url if set, otherwise the push url
					String pushUrl = settings.getBaseUrl() != null && !settings.getBaseUrl().isEmpty() ?
							settings.getBaseUrl() + settings.getMcbaDir() : settings.getPushUrl();
					Log.i(TAG, "using full path url: " + pushUrl + getString(R.string.reg_file));

					// Form-encoded POST with email and action=get_rewards. ensureSuccess throws on
					// a non-2xx status, which the catch below handles.
					Response<JSONObject> response = webb.post(pushUrl+getString(R.string.reg_file))
							.param("email", email)
							.param("action", "get_rewards")
							.ensureSuccess()
							.asJsonObject();
					Log.i(TAG, "response: " + response.toString());

					JSONObject body = response.getBody();

					// Matched with contains, checking success first, so a result containing both
					// "success" and "error" counts as success.
					if (body.getString("result").contains("success")) {
						// get the rewards total
						final String rewards = body.getString("rewards");
						// A non-numeric rewards value throws NumberFormatException, so the catch
						// runs and the stored total stays.
						mResult.value = Integer.parseInt(rewards);

						// get editor
						SharedPreferences.Editor editor = getSharedPreferences(settings.getPREF_NAME(), 0).edit();

						// store the points-on-device value
						editor.putInt("points_on_device", mResult.value);
						editor.apply();

						// run runnable on the ui thread
						RewardsActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Replaces the formatted stored-points text with the server total.
								mPointsValue.setText("Total Rewards: " + rewards);
								updateRewards();
							}
						});

					} else if (body.getString("result").contains("error")) {
						Log.e(TAG, "getSettingsFromMasterServer: Error " + body);

						mResult.value = settings.getRewardsPoints(RewardsActivity.this);
					} else if (body.getString("result").contains("failed")) {
						Log.e(TAG, "getSettingsFromMasterServer: Failed " + body);

						mResult.value = settings.getRewardsPoints(RewardsActivity.this);
					} else {
						// unknown status
						Log.e(TAG, "getSettingsFromMasterServer: Failed, unknown reason ");

						mResult.value = settings.getRewardsPoints(RewardsActivity.this);
					}

				} catch (Exception e) {

					Log.e(TAG, "*** ERROR: Exception: getRewards: " + e.getMessage() + " ***");

					Settings settings = Settings.getInstance();

					mResult.value = settings.getRewardsPoints(RewardsActivity.this);

					// run runnable on the ui thread
					RewardsActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateRewards();
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Sets only the avatar: the account photo through Glide, or the default account icon.
	 */
	private void updateRewards() {

		if (mPhotoUrl != null && !mPhotoUrl.isEmpty()) {
			Glide.with(this).load(mPhotoUrl).into(mImageView);
		} else {
            mImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_36dp));
		}
	}

}
