/*
 * Drives SignInActivity under Robolectric against the server that TestHost starts. Each test
 * begins signed out of FirebaseAuth with the app launched, opens the sign-in screen with or
 * without a "Caller" extra, and then fills the form or answers the Google account picker. It then
 * checks the Firebase user, the name the server lists for the email, the stored preferences, and
 * which activity follows. tearDown destroys every activity started through the host and stops the
 * server.
 */
package com.pelrefen.mcba.base;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelrefen.mcba.base.chat.ChatActivity;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * The order matches the values that createAccount takes: first name, last name, email,
     * password, confirmation.
     */
    private static final int[] FIELDS = {R.id.field_fname, R.id.field_lname, R.id.field_email,
            R.id.field_password, R.id.field_confirm_password};

    private TestHost host;
    /**
     * This is one shared auth instance, so setUp signs out to keep a user from one test out of the
     * next.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() throws Exception {
        auth.signOut();
        // A new host resets the Settings singleton and MCBAActivity's static fields, and points
        // proxy_url at the server before the launch.
        host = new TestHost();
        host.launch(); // the registration URLs come from the server's settings
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void newAccountIsCreatedRegisteredAndGoesBackToRewards() throws Exception {
        SignInActivity signIn = open("RewardsActivity");
        // The names go in lower-case, yet the server lists the capitalized name, so registration
        // capitalizes each name's first letter.
        createAccount(signIn, "ada", "lovelace", "ada@mail.example", "engine42", "engine42");

        assertEquals("ada@mail.example", auth.getCurrentUser().getEmail());
        assertEquals("Ada Lovelace", registeredName("ada@mail.example"));
        SharedPreferences prefs = host.app.getSharedPreferences(Settings.getInstance().getPREF_NAME(), Context.MODE_PRIVATE);
        assertEquals("ada@mail.example", prefs.getString("email", null));
        assertNull(prefs.getString("password", null)); // never stored, so never shown again
        // The stored push id must equal the instance token at the time of the check.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("pushid", null));
        assertNextActivity(signIn, RewardsActivity.class);
    }

    @Test
    public void emptyEmailOrUnlikePasswordsShowTheFormErrorsAndMakeNoAccount() throws Exception {
        SignInActivity signIn = open("RewardsActivity");
        createAccount(signIn, "Ada", "Lovelace", "", "engine42", "engine42");
        // The email field reports the error, so the create-account step stops before any account
        // is made.
        assertEquals("Required.", field(signIn, R.id.field_email).getError().toString());

        createAccount(signIn, "Ada", "Lovelace", "form@mail.example", "engine42", "engine24");
        // A mismatch marks both password fields with the same error.
        assertEquals("Passwords must match", field(signIn, R.id.field_password).getError().toString());
        assertEquals("Passwords must match", field(signIn, R.id.field_confirm_password).getError().toString());

        assertNull(auth.getCurrentUser());
        // A failed sign-in with the form's email shows that no Firebase account was made, and the
        // null name below shows that the server registered none either.
        assertFalse(auth.signInWithEmailAndPassword("form@mail.example", "engine42").isSuccessful());
        assertNull(registeredName("form@mail.example"));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void signingBackInWithoutCallerRefusesAWrongPasswordThenOpensTheMainScreen() throws Exception {
        // The account exists beforehand, so pressing create-account with this email signs the user
        // in instead.
        auth.createUserWithEmailAndPassword("back@mail.example", "engine42");
        auth.signOut();
        SignInActivity signIn = open(null); // as the sign-out menus open it

        // A wrong password shows the bad_password toast, empties the password field, and keeps the
        // screen open without a user.
        createAccount(signIn, "Ada", "Lovelace", "back@mail.example", "wrong99", "wrong99");
        assertTrue(ShadowToast.showedToast(signIn.getString(R.string.bad_password)));
        assertEquals("", field(signIn, R.id.field_password).getText().toString());
        assertNull(auth.getCurrentUser());
        assertFalse(signIn.isFinishing());

        createAccount(signIn, "Ada", "Lovelace", "back@mail.example", "engine42", "engine42");
        assertEquals("back@mail.example", auth.getCurrentUser().getEmail());
        assertEquals("Ada Lovelace", registeredName("back@mail.example"));
        // Without a Caller extra, a successful sign-in moves on to MCBAActivity.
        assertNextActivity(signIn, MCBAActivity.class);
    }

    @Test
    public void googleSignInRegistersThePickedAccountAndGoesBackToChat() throws Exception {
        SignInActivity signIn = open("ChatActivity");
        signIn.findViewById(R.id.sign_in_google).performClick();
        Intent picker = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // A null data intent makes getSignInResultFromIntent return SIGN_IN_REQUIRED, which the
        // screen reports with the auth_failed toast.
        shadowOf(signIn).receiveResult(picker, Activity.RESULT_CANCELED, null); // no account picked
        assertEquals(signIn.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(auth.getCurrentUser());

        signIn.findViewById(R.id.sign_in_google).performClick();
        picker = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // The id token lets GoogleSignInAccount.findByIdToken trace a credential back to this
        // account, whose email and display name are then registered.
        shadowOf(signIn).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "g-grace")
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "grace@mail.example")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Grace Hopper")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "id-token-grace"));

        assertEquals("grace@mail.example", auth.getCurrentUser().getEmail());
        assertEquals("Grace Hopper", registeredName("grace@mail.example"));
        assertNextActivity(signIn, ChatActivity.class);
    }

    private SignInActivity open(String caller) {
        Intent intent = new Intent(host.app, SignInActivity.class);
        if (caller != null) {
            intent.putExtra("Caller", caller);
        }
        // Starting through the host puts the activity on the list that tearDown destroys.
        return host.start(Robolectric.buildActivity(SignInActivity.class, intent)).get();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Fills the form (names, email, password twice) and presses "create account". */
    private static void createAccount(Activity activity, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            // values must hold at least five entries, or indexing past the end throws.
            field(activity, FIELDS[i]).setText(values[i]);
        }
        activity.findViewById(R.id.email_create_account_button).performClick();
        // Idling runs the work the click posted to the main looper before any assertions.
        TestHost.idle();
    }

    private static void assertNextActivity(Activity from, Class<?> expected) {
        assertTrue(from.isFinishing());
        // getNextStartedActivity takes the intent off the queue, so each check reads the next
        // start in order.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** The name the server's users list holds for the email, or null when it is not registered. */
    private String registeredName(String email) throws Exception {
        // The answer is a JSON object whose display_names array holds entries with email,
        // first_name and last_name. The first entry matching the email wins.
        try (InputStream in = new URL(host.url("getConversationMap.php")).openStream()) {
            JSONArray users = new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("display_names");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (email.equals(user.getString("email"))) {
                    return user.getString("first_name") + " " + user.getString("last_name");
                }
            }
            return null;
        }
    }
}
