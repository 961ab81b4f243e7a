package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest {

    private TestHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Signing out first keeps a user from an earlier test from counting as signed in.
        FirebaseAuth.getInstance().signOut();
        host = new TestHost();
        prefs = host.app.getSharedPreferences(Settings.getInstance().getPREF_NAME(), Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void registeredUserSeesThePointsOfTheServerAndKeepsThem() throws Exception {
        signIn("user.one@mail.example");
        // Posting action "login" to register.php makes the server know this email before the
        // screen looks it up.
        host.post("register.php", "action", "login", "email", "user.one@mail.example");

        RewardsActivity rewards = openFromSite();
        TextView points = rewards.findViewById(R.id.pointsLbl);
        // The look-up is asynchronous, so the label is polled until the server's total appears;
        // the same 120 must then be stored as points_on_device.
        TestHost.waitFor(() -> points.getText().toString().equals("Total Rewards: 120"));
        assertEquals(120, prefs.getInt("points_on_device", 0));
        // The status line joins the first and last names stored by signIn with a space.
        assertEquals("Ada Lovelace", ((TextView) rewards.findViewById(R.id.status_id)).getText().toString());
    }

    @Test
    public void unknownUserOrNoServerKeepsThePointsStoredOnTheDevice() throws Exception {
        signIn("rewards.unknown@mail.example");
        // Seeding 7 tells the stored points, shown as "Points: 7", apart from server points, shown
        // as "Total Rewards: …".
        prefs.edit().putInt("points_on_device", 7).commit();
        RewardsActivity rewards = openFromSite();
        awaitFailedLookUps(1); // the server knows no such user
        assertEquals("Points: 7", ((TextView) rewards.findViewById(R.id.pointsLbl)).getText().toString());
        assertEquals(7, prefs.getInt("points_on_device", 0));

        // After the server stops, the second screen's look-up fails too, so the error count must
        // reach 2.
        host.server.stop(); // unreachable: the stored points and the default icon are shown
        RewardsActivity offline = host.start(Robolectric.buildActivity(RewardsActivity.class)).get();
        awaitFailedLookUps(2);
        assertEquals("Points: 7", ((TextView) offline.findViewById(R.id.pointsLbl)).getText().toString());
        ImageView photo = offline.findViewById(R.id.messengerImageView);
        // The photo falls back to the bundled account icon resource.
        assertEquals(R.drawable.ic_account_circle_black_36dp, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutSignedInUserSendsToSignInForRewards() {
        RewardsActivity rewards = host.start(Robolectric.buildActivity(RewardsActivity.class)).get();
        assertTrue(rewards.isFinishing());
        Intent next = shadowOf(rewards).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The intent passes "Caller" = "RewardsActivity" to the sign-in screen.
        assertEquals("RewardsActivity", next.getStringExtra("Caller"));
    }

    @Test
    public void openCameraScansACodeAndShowsIt() {
        signIn("rewards.scan@mail.example");
        RewardsActivity rewards = openFromSite();
        Button camera = rewards.findViewById(R.id.scannerButton);
        assertEquals(rewards.getString(R.string.open_camera), camera.getText().toString());
        camera.performClick();
        // The scanner is started from the intent that the button click queued.
        ActivityController<ScannerFragmentActivity> scanner = host.start(Robolectric.buildActivity(
                ScannerFragmentActivity.class, shadowOf(rewards).getNextStartedActivity()));
        ZBarScannerView view = (ZBarScannerView)
                ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);

        Result code = new Result();
        code.setContents("MCBA-48-COUPON");
        // handleDecoded hands the view a result as if the camera had read it; its contents show as
        // a toast.
        view.handleDecoded(code);
        assertEquals("MCBA-48-COUPON", ShadowToast.getTextOfLatestToast());

        scanner.pause(); // the camera stops with the screen
        Result late = new Result();
        late.setContents("LATE");
        // A result after pause must show nothing, so the latest toast is still the first code.
        view.handleDecoded(late);
        assertEquals("MCBA-48-COUPON", ShadowToast.getTextOfLatestToast());
        awaitFailedLookUps(1); // before the server stops
    }

    /** Waits until the screens' points look-ups have failed count times (they log each failure). */
    private static void awaitFailedLookUps(long count) {
        // Counts all error entries under the tag, including those from earlier screens in the same
        // test; that is why the check is a running total (>= count).
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("RewardsActivity").stream()
                .filter(l -> l.type == Log.ERROR).count() >= count);
        TestHost.idle();
    }

    /** Signs an email account in through the sign-in stand-in, with the names a sign-in stores. */
    private void signIn(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // If creating the account does not succeed, the same password signs in instead, so an
        // email can be used again.
        if (!auth.createUserWithEmailAndPassword(email, "engine42").isSuccessful()) {
            auth.signInWithEmailAndPassword(email, "engine42");
        }
        // commit() writes synchronously, so the screen finds the names when it starts.
        prefs.edit().putString("first_name", "Ada").putString("last_name", "Lovelace").commit();
    }

    /** Follows the site's mcba://rewards link from the main screen. */
    private RewardsActivity openFromSite() {
        MCBAActivity main = host.launch().get();
        assertTrue(TestHost.followLink(main, "mcba://rewards"));
        return host.start(Robolectric.buildActivity(RewardsActivity.class, shadowOf(main).getNextStartedActivity())).get();
    }
}
