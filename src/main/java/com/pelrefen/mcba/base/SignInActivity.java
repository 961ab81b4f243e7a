/*
 * Runs the sign-in screen, where a user either creates or signs into a Firebase account with email
 * and password, or signs in with Google, and is then registered with two remote endpoints. Button
 * clicks lead to createAccount or signInGoogle. The Firebase tasks these start report failures
 * themselves, while a successful sign-in reaches the auth state listener that onStart adds. That
 * listener stores the user in the Settings singleton and calls checkAuth to post the user's
 * details. If that succeeds, it starts the activity named by the "Caller" extra. The cached email,
 * name and password fields are shared by every step, mirrored in shared preferences, and written
 * back into the form by updateUI.
 */
package com.pelrefen.mcba.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.mcba.base.chat.ChatActivity;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

/**
 * Serves as its own click listener for both buttons and as the connection-failure listener passed
 * to the Google API client's enableAutoManage.
 */
public class SignInActivity extends FragmentActivity
        implements GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener
{

    private static final String TAG = "SignInActivity";

    /**
     * Request code given to startActivityForResult in signInGoogle; onActivityResult handles only
     * results that carry it.
     */
    private static final int RC_SIGN_IN = 9001;

    // Firebase instance variables
    private FirebaseAuth mFirebaseAuth;
    /**
     * Built in onCreate, added in onStart and removed in onStop, so sign-in results are acted on
     * only while the activity is started.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Created lazily by the first showProgressDialog call and reused after that.
     */
    private ProgressDialog mProgressDialog;
    private TextView mStatusTextView;
    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mFNameField;
    private EditText mLNameField;
    private EditText mConfirmPasswordField;

    /**
     * Cached form values. onCreate loads them from shared preferences, signInEmail and checkAuth
     * rewrite them, onStop saves the email and names again, and updateUI copies all four back into
     * the fields.
     */
    private String email; private String password;
    private String first_name; private String last_name;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        // The Settings singleton supplies the shared FirebaseAuth and the preferences file name
        // used throughout this class.
        Settings settings = Settings.getInstance();

        // Views
        mStatusTextView = findViewById(R.id.status_id);
        mEmailField = findViewById(R.id.field_email);
        mPasswordField = findViewById(R.id.field_password);
        mConfirmPasswordField = findViewById(R.id.field_confirm_password);
        mFNameField = findViewById(R.id.field_fname);
        mLNameField = findViewById(R.id.field_lname);


        // Buttons
        SignInButton btn_googleSignIn = findViewById(R.id.sign_in_google);
        Button btn_emailCreateAccount = findViewById(R.id.email_create_account_button);
        btn_googleSignIn.setOnClickListener(this);
        btn_emailCreateAccount.setOnClickListener(this);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolved connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Initialize FirebaseAuth
        mFirebaseAuth = settings.getmFirebaseAuth();

        FirebaseUser currentUser;
        // If no auth is available the user is treated as null, so the first updateUI shows the
        // signed-out status.
        if (mFirebaseAuth != null)
        {
            currentUser = mFirebaseAuth.getCurrentUser();
        } else
        {
            Log.e(TAG, "*** ERROR: mFirebaseAuth is null! ***");
            currentUser = null;
        }
        // This will go to the ChatActivity, RewardsActivity or MCBAActivity depending on why we got to SignIn
        mAuthListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
            {
                // Firebase calls this when it is registered and on each later sign-in or sign-out;
                // only a non-null user goes on to registration and navigation.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null)
                {
                    Settings settings = Settings.getInstance();
                    settings.setmFirebaseUser(user);

                    settings.setmFirebaseAuth(firebaseAuth);

                    // Getting reference to the DatabaseReference
                    FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
                    DatabaseReference mFirebaseDatabaseReference = mFirebaseDatabase.getReference();
                    // The auth is stored in Settings before checkAuth runs, because the
                    // five-argument checkAuth reads the current user's uid from Settings, not from
                    // its parameter.
                    settings.setmFirebaseDatabaseReference(mFirebaseDatabaseReference);

                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());

                    // checkAuth waits for the server registration thread. A false result keeps the
                    // user on this screen with a toast and returns before the updateUI call below.
                    if (!checkAuth(user))
                    {
                        Log.e(TAG, "onAuthStateChanged: Unable to save the user locally!");
                        Toast.makeText(SignInActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Log.e(TAG, "onAuthStateChanged: checkAuth success!");
                    }
                    // Check the intent for the caller. Go to the Chat or Rewards Activity if that was the caller, otherwise go to the MCBAActivity
                    Intent intent = getIntent();
                    // Any other caller, including a missing extra, leads to MCBAActivity; each
                    // branch finishes this activity so it is removed from the back stack.
                    String caller = intent.getStringExtra("Caller");
                    if("ChatActivity".equals(caller)) {
                        startActivity(new Intent(getBaseContext(), ChatActivity.class));
                        SignInActivity.this.finish();
                    } else if ("RewardsActivity".equals(caller)) {
                        hideProgressDialog();
                        startActivity(new Intent(getBaseContext(), RewardsActivity.class));
                        SignInActivity.this.finish();
                    } else {
                        startActivity(new Intent(getBaseContext(), MCBAActivity.class));
                        SignInActivity.this.finish();
                    }
                }
                else
                {
                    Log.d(TAG, "*** user is null!  onAuthStateChanged:signed_out ***");


                }

                // Reached for a signed-out user and after a successful navigation; it refreshes
                // the form and the status line.
                updateUI(user);
            }

        };
        // Mode 0 is MODE_PRIVATE; missing keys give empty strings, and updateUI then puts those
        // into the form.
        SharedPreferences pr = getSharedPreferences(settings.getPREF_NAME(), 0);
        email = pr.getString("email", "");
        password = pr.getString("password", "");
        first_name = pr.getString("first_name", "");
        last_name = pr.getString("last_name","");

        mFNameField.requestFocus();
        // Both name fields get word capitalisation from the keyboard, and the first name field
        // starts with focus.
        mFNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
        mLNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);

        // Check if user is signed in (non-null) and update UI accordingly.
        updateUI(currentUser);
        // Must come after setContentView, because it searches the inflated Google button for its
        // label view.
        setGooglePlusButtonText();

    } //End onCreate

    //Firebase Email login
private void createAccount(String email, String password, String fname, String lname) {

        // The arguments are the form's current values, passed in by onClick.
        Log.i(TAG, "*** createAccount:" + email + " ***");
        // validateForm(false, false) checks the email field and both password fields, but not the
        // names.
        if (!validateForm(false, false)) {
            return;
        }
        Log.i(TAG,"*** adding email, first and last name to shared preferences... ***");

        // Save the entered details to the settings and shared preferences; the password is kept
        // in memory only, for the server registration
        Settings settings = Settings.getInstance();
        settings.setThis_sign_in_email(email);
        // For example, "Ann" and "Lee" give the display name "Ann Lee"; the names are not
        // capitalised here.
        settings.setThis_display_name(fname + " " + lname);

        SharedPreferences pr = getSharedPreferences(settings.getPREF_NAME(), 0);
        SharedPreferences.Editor edit = pr.edit();
        edit.putString("email", email);
        edit.putString("first_name", fname);
        edit.putString("last_name", lname);
        // Resets the stored points_on_device counter to 0 for the new account.
        edit.putInt("points_on_device", 0);
        edit.apply();
        // Kept so updateUI can refill the password field and so checkAuth can use it as a fallback
        // when no password is stored.
        this.password = password;

        showProgressDialog();

        // Create a new user with the given email and password
        mFirebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.i(TAG, "*** createUserWithEmail:onComplete:" + task.isSuccessful() + " ***");

                        // If sign in fails, display a message to the user. If sign in
                        // succeeds the auth state listener will be notified and logic to
                        // handle the signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {

                            // Failures are told apart by text in the exception's toString. A weak
                            // password shows a toast, an email already in use leads to signing in
                            // with the same form values, and anything else is only logged.
                            if (task.getException().toString().contains("WeakPassword")) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SignInActivity.this, R.string.weak_password,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                            else if (task.getException().toString().
                                    contains("The email address is already in use")) {

                                // signInEmail() validates and saves the form again before signing
                                // in; a successful sign-in then reaches the auth state listener.
                                signInEmail();

                            } else {

                                Log.w(TAG, "createUserWithEmail:failure", task.getException());

                            }
                        }
                        // Dismisses the dialog shown at the start of createAccount, whatever the
                        // outcome.
                        hideProgressDialog();
                    }
                });

    }

    /**
     * Ends the Firebase session and sets the status line to signed out; the auth listener also
     * receives the sign-out.
     */
    private void signOut() {

        mFirebaseAuth.signOut();
        updateUI(null);
    }

    private void signInGoogle() {

        Log.d(TAG, "signInGoogle:" + email);

        showProgressDialog();
        // The Google account picker returns to onActivityResult under RC_SIGN_IN, which passes a
        // successful account to firebaseAuthWithGoogle.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs into Firebase with the given credentials. Success is handled by the auth state
     * listener, and failures are reported here.
     */
    private void signInEmail(String email, String password){

        Log.d(TAG, "signInEmail:" + email);

        showProgressDialog();

        mFirebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user. If sign in
                        // succeeds the auth state listener will be notified and logic to
                        // handle the signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {

                            // An invalid password clears both password fields and focuses the
                            // first one. Every failure, this one included, also shows the general
                            // auth-failed toast.
                            if(task.getException().toString().
                                    contains("The password is invalid")) {

                                // Show toast with invalid password statement
                                Toast.makeText(SignInActivity.this, R.string.bad_password,
                                        Toast.LENGTH_LONG).show();
                                // Clear the password and confirm fields
                                mPasswordField.setText("");
                                mPasswordField.requestFocus();
                                mConfirmPasswordField.setText("");

                            } else {
                                Log.w(TAG, "signInWithEmail:failed", task.getException());
                            }
                            Toast.makeText(SignInActivity.this, R.string.auth_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                        hideProgressDialog();
                    }
                });
    }

    /**
     * Validates the form, copies the name and email fields into the cached fields and shared
     * preferences, then signs in with the email and password fields.
     */
    private void signInEmail() {


        // Same checks as createAccount: the email must be present and the passwords must match,
        // but the names are not required.
        if (!validateForm(false, false))
            return;

        Log.i(TAG, "*** adding first name, last name and email to shared preferences... ***");

        // Save the first name, last name and email

        first_name = mFNameField.getText().toString();
        last_name = mLNameField.getText().toString();
        email = mEmailField.getText().toString();

        Settings settings = Settings.getInstance();
        SharedPreferences pr =
                getSharedPreferences(settings.getPREF_NAME(), 0);
        SharedPreferences.Editor edit = pr.edit();
        edit.putString("email", email);
        edit.putString("first_name", first_name);
        edit.putString("last_name", last_name);
        edit.apply();

        // Reads the fields again instead of the cached email, which holds the same text at this
        // point.
        signInEmail(mEmailField.getText().toString(), mPasswordField.getText().toString());
    }

    /**
     * Decides which email, names and password to register, then returns the result of the
     * five-argument checkAuth.
     */
    private boolean checkAuth(FirebaseUser user)
    {

        if(user == null)
        {
            return false;
        }
        if (user != null) {

            SharedPreferences pr = getSharedPreferences(Settings.getInstance().getPREF_NAME(), 0);

            // Names come from the form first, and whether both are empty decides where the other
            // values come from.
            first_name = mFNameField.getText().toString();
            last_name = mLNameField.getText().toString();

            // If the name fields are empty, take the details from the Firebase user
            if(first_name.length() == 0 && last_name.length() == 0)
            {
                // When both name fields are empty, the Firebase user's display name and email are
                // used.
                String google_name = user.getDisplayName();
                email = user.getEmail();
                // Without a display name the form values are saved, which leaves both names empty
                // here; the block below then writes them again along with the cached password.
                if(google_name == null)
                {
                    first_name = mFNameField.getText().toString();
                    last_name = mLNameField.getText().toString();
                    email = mEmailField.getText().toString();

                    Log.i(TAG,"*** adding first name, last name and email to shared preferences... ***");
                    SharedPreferences.Editor edit = pr.edit();
                    edit.putString("email", email);
                    edit.putString("first_name", first_name);
                    edit.putString("last_name", last_name);
                    edit.apply();
                }
                else
                {
                    // Splits on runs of whitespace. For example, " Ann  Marie Lee " trims and
                    // splits into first "Ann" and last "Marie"; a single word leaves the last name
                    // empty.
                    String[] parts = google_name.trim().split("\\s+");
                    first_name = parts[0];
                    last_name = parts.length > 1 ? parts[1] : "";
                    // The user's email becomes the password value that is stored below and sent to
                    // the server.
                    password = email;
                }

                // Runs after both branches, and this is the only place where the password is
                // written to preferences.
                SharedPreferences.Editor edit = pr.edit();
                edit.putString("email", email);
                edit.putString("first_name", first_name);
                edit.putString("last_name", last_name);
                edit.putString("password", password);
                edit.apply();

            } else {
                // Otherwise reload the details from the shared preferences
                email = pr.getString("email", "");
                // Stored values take priority, and the cached password is kept when none has been
                // stored.
                password = pr.getString("password", password);
                first_name = pr.getString("first_name", "");
                last_name = pr.getString("last_name", "");
            }
        }
        else  // return false because there is no FirebaseUser
            return false;

        // Passes the Firebase user's email, not the cached one, as the registered email.
        return checkAuth(user, user.getEmail(), first_name, last_name, password);
    }
    /**
     * A mutable box so the worker thread can report its result through a final local; the caller
     * reads it only after join.
     */
    private static class ResultHolder
    {
        public boolean value;
    }
    /**
     * Posts the user to the MCBA server on one thread and to the proxy on another. It waits only
     * for the server thread and returns whether that reply reported success.
     */
    private boolean checkAuth(FirebaseUser user, final String email, String firstName
            , String lastName, final String passwd)
    {
        // Load a few static things from the settings singleton.
        Settings settings = Settings.getInstance();
        // Relies on Settings already holding an instance ID and an auth with a signed-in user; the
        // listener sets the auth just before calling here.
        String pushid = settings.getmFirebaseInstanceId().getToken();
        String uid = settings.getmFirebaseAuth().getCurrentUser().getUid();

        // Set first and last names
        final String first_name = Settings.capitalize(firstName);
        final String last_name = Settings.capitalize(lastName);
        final String device = settings.getDeviceName();
        // Starts out false, so any exception in the server thread makes the result a failure.
        final ResultHolder mResult = new ResultHolder();

        Log.d(TAG, "*** checkAuth: Running " + email + " " +
                first_name + " " + last_name + " ***");

        // Initialize user info
        settings.setUserInfo(SignInActivity.this, pushid, email, first_name, last_name);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // Load a few static things from the settings singleton.
                    Settings settings = Settings.getInstance();

                    Webb webb = Webb.create();
                    String base_url;
                    // A configured base URL plus the MCBA directory is used first; a null or empty
                    // base URL falls back to the push URL.
                    if (settings.getBaseUrl() != null && !settings.getBaseUrl().isEmpty()) {
                        base_url = settings.getBaseUrl() + settings.getMcbaDir();
                    } else {
                        base_url = settings.getPushUrl();
                    }

                    Log.i(TAG, "*** calling registerMcba Webb post... ***");

                    // Register the user with the MCBA server; the response reports whether it succeeded
                    Response<JSONObject> response = webb
                            .post(base_url + getString(R.string.reg_file))
                            .param("action", "login")
                            .param("pushid", pushid)
                            .param("email", email)
                            .param("device", device)
                            .param("first_name", first_name)
                            .param("last_name", last_name)
                            .param("password", passwd)
                            .param("uid", uid)
                            .ensureSuccess()
                            .asJsonObject();
                    JSONObject body = response.getBody();
                    Log.e(TAG, "result: "+body.getString("result"));
                    // A non-success HTTP status (through ensureSuccess), a body that is not JSON,
                    // or a missing "result" key throws into the catch below, leaving the result
                    // false.
                    String result = body.getString("result");
                    Log.d(TAG, "Register user client: " + response.getBody());
                    // Any reply containing "success", such as "login success", counts as success;
                    // a reply such as "failed" gives false.
                    mResult.value = (result != null) ? result.contains("success") : false;

                    Log.i(TAG,"*** result: " + mResult.value);
                } catch(Exception e) {
                    Log.e(TAG,"*** ERROR: exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        t.start();

                // The proxy reply is only logged and never affects the return value, and this
                // thread is not joined.
                Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Load a few static things from the settings singleton.
                    Settings settings = Settings.getInstance();

                    Webb webb = Webb.create();

                    // Register the user with the proxy
                    Log.i(TAG,"*** getting response from url: " + settings.getProxyUrl());

                    String str = webb
                            .post(settings.getProxyUrl())
                            .param("action", "user")
                            .param("device", device)
                            .param("mcba_id", settings.getMcbaId())
                            .param("pushid", pushid)
                            .param("first_name", first_name)
                            .param("last_name", last_name)
                            .ensureSuccess()
                            .asString()
                            .getBody();

                    Log.d(TAG, "Register user master: " + str);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t2.start();

        try {
            // Blocks the caller until the server request ends; an interrupt is only printed, and
            // whatever result was set so far is used.
            t.join();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // An empty email counts as failure even if the server replied with success.
        if (email.isEmpty())
            mResult.value = false;

        // Refreshes the form with the values checkAuth(user) settled on before the result is
        // returned.
        Log.i(TAG,"*** calling updateUI... ***");

        // Update the UI
        updateUI(user);

        return mResult.value;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN)
        {
            // Any result that is not successful, such as a cancelled picker, takes the failure
            // branch.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess())
            {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            }
            else
            {
                // The reason text only extends the log line; codes not listed keep the base text,
                // and the user sees the generic auth-failed toast in every case.
                String reason = "Authentication failed.";
                switch(result.getStatus().getStatusCode()) {

                    case CommonStatusCodes.API_NOT_CONNECTED: //error 17
                        reason += "  The client attempted to call a method from an API that failed to connect.";
                        break;
                    case CommonStatusCodes.DEVELOPER_ERROR: //error 10
                        reason += "  The application is misconfigured.";
                        break;
                    case CommonStatusCodes.ERROR: //error 13
                        reason += "  The operation failed with no more detailed information.";
                        break;
                    case CommonStatusCodes.INVALID_ACCOUNT: //error 5
                        reason += "  Invalid account name specified.";
                        break;
                    case CommonStatusCodes.INTERNAL_ERROR: //error 8
                        reason += "  An internal error occurred.";
                        break;
                    case CommonStatusCodes.SIGN_IN_REQUIRED: //error 4
                        reason += "  Please Sign In to continue.";
                        break;
                }
                // Google Sign In failed
                Log.e(TAG, "*** ERROR: " + result.getStatus().getStatusCode() + " : " +
                        result.getStatus().getStatusMessage() + " - " + reason + " ***");

                hideProgressDialog();
                Toast.makeText(SignInActivity.this, R.string.auth_failed,
                        Toast.LENGTH_SHORT).show();

                Log.e(TAG, "Google Sign In failed.");
            }
        }
    }

    /**
     * Exchanges the Google ID token, requested by requestIdToken in onCreate, for a Firebase
     * credential; a successful sign-in reaches the auth state listener.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // No access token is passed, so the credential is built from the ID token alone.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            Toast.makeText(SignInActivity.this, R.string.auth_failed,
                                    Toast.LENGTH_SHORT).show();

                        }else {
                            Log.d(TAG,"*** sign in to firebase with credentials is successful. ***");
                        }
                    }
                });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.e(TAG,"onCreateOptionsMenu: ");
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override //for menu
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The invite entry of the main menu is disabled on this screen.
        MenuItem profileMenuItem = menu.findItem(R.id.invite_menu);
        profileMenuItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Signs out of both Firebase and Google; the auth listener then receives a null user.
        if (item.getItemId() == R.id.sign_out_menu) {
            mFirebaseAuth.signOut();
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls a newly added listener at once with the current user, so a user who is
        // already signed in is registered and forwarded straight away.
        mFirebaseAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Make sure we dismiss the progress dialog.
        hideProgressDialog();

        // Remove authentication listeners
        if (mAuthListener != null)
        {
            // Pairs with the registration in onStart, so the listener never fires while the
            // activity is stopped.
            mFirebaseAuth.removeAuthStateListener(mAuthListener);
        }
        // Save the entered details
        Settings settings = Settings.getInstance();
        // Only the email and names are saved here; the password is written to preferences only by
        // checkAuth.
        SharedPreferences pr2 = getSharedPreferences(settings.getPREF_NAME(), 0);

        SharedPreferences.Editor edit2 = pr2.edit();
        edit2.putString("email", email);
        edit2.putString("first_name", first_name);
        edit2.putString("last_name", last_name);
        edit2.apply();
    }

    /**
     * Checks the form and sets or clears each field's error text. incName adds the name fields,
     * and badPassword set to true suppresses the error text while the check can still fail.
     */
    private boolean validateForm(Boolean incName, Boolean badPassword) {

        boolean valid = true;

        if (incName){

            if (TextUtils.isEmpty(mFNameField.getText().toString())) {
                if(!badPassword) mFNameField.setError("Required.");
                valid = false;
            } else {
                mFNameField.setError(null);
            }

            if (TextUtils.isEmpty(mLNameField.getText().toString())) {
                if(!badPassword)mLNameField.setError("Required.");
                valid = false;
            } else {
                mLNameField.setError(null);
            }
        }
        if (TextUtils.isEmpty(mEmailField.getText().toString())) {
            if(!badPassword)mEmailField.setError("Required.");
            valid = false;
        } else {
            mEmailField.setError(null);
        }

        String pwd = mPasswordField.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            if(!badPassword) mPasswordField.setError("Required.");
            valid = false;
        } else {
            mPasswordField.setError(null);
        }

        String pwd2 = mConfirmPasswordField.getText().toString();
        // An empty confirm field returns false at once, which skips the match check and its error
        // text.
        if (TextUtils.isEmpty(pwd2)) {
            if(!badPassword)mConfirmPasswordField.setError("Required");
            return false;
        } else {
            mConfirmPasswordField.setError(null);
        }
        // For example, "abc" and "abd" mark both fields "Passwords must match" and return false.
        if (pwd2.equals(pwd)) {

            mPasswordField.setError(null);
            mConfirmPasswordField.setError(null);

        } else {
            if (!badPassword){
                mPasswordField.setError("Passwords must match");
                mConfirmPasswordField.setError("Passwords must match");
                valid = false;
            } else {
                valid = false;
            }
        }
        return valid;
    }

    private void updateUI(FirebaseUser user) {

        // Overwrites all four form fields with the cached values, so text typed since they were
        // last cached is replaced.
        boolean signedIn = user != null;

        hideProgressDialog();
        mEmailField.setText(email);
        mPasswordField.setText(password);
        mFNameField.setText(Settings.capitalize(first_name));
        mLNameField.setText(Settings.capitalize(last_name));

        if (signedIn) {
            // Fills the status format string with the signed-in user's email.
            mStatusTextView.setText(getString(R.string.emailpassword_status_fmt,
                    user.getEmail()));
        } else {
            mStatusTextView.setText(R.string.signed_out);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        // Reached through enableAutoManage when the Google client cannot connect; Google sign-in
        // is then unavailable, while email sign-in does not depend on this client.
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onClick(View v)
    {
        // Clicks on any other view only hide the keyboard.
        int i = v.getId();
        if (i == R.id.email_create_account_button) {
            createAccount(mEmailField.getText().toString(),
                    mPasswordField.getText().toString(),
                    mFNameField.getText().toString(),
                    mLNameField.getText().toString());
        } else if (i == R.id.sign_in_google) {
            signInGoogle();
        }
        try
        {
            // getCurrentFocus returns null when no view has focus; the resulting exception ends up
            // in the empty catch.
            InputMethodManager input = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e){
            // if hide fails, it doesn't matter; nothing to do
        }

    }

    /**
     * Builds an indeterminate loading dialog once and shows that same instance on each call.
     */
    private void showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {

        // Does nothing if the dialog was never created or is not showing, so callers need not
        // track its state.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    // Set the text of the Google sign in button.
    protected void setGooglePlusButtonText() {

        // Find the Google+ sign in button.
        SignInButton mPlusSignInButton = findViewById(R.id.sign_in_google);
        // The SignInButton draws its label with a child TextView. The loop stops at the first one
        // it finds and leaves the button unchanged if there is none.
        boolean found = false;
        for (int i = 0; i < mPlusSignInButton.getChildCount() && !found; i++) {
            View v = mPlusSignInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(getResources().getText(R.string.sign_in_google));
                found = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MCBAActivity and finishes this screen, whatever the Caller extra
        // was.
        startActivity(new Intent(getBaseContext(), MCBAActivity.class));
        SignInActivity.this.finish();
    }

}
