/*
 * Shows one chat conversation between the signed-in user and a single admin, called the expert,
 * and lets the user add messages to it. onCreate first fetches the admin's token, email, id and
 * name on a blocking network call. An admin device with no conversation id is sent on to
 * AdminChatActivity. Otherwise the message history is requested from the push server's getList.php
 * endpoint into mConversationList, the list the inner adapter draws from. New messages are
 * appended to that list, pushed to the Firebase database and passed to a chat message sender. A
 * local broadcast on BROADCAST_CHAT reloads the whole list, but only while the activity is
 * resumed.
 */
package com.pelrefen.mcba.base.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.mcba.base.MCBAActivity;
import com.pelrefen.mcba.base.R;
import com.pelrefen.mcba.base.Settings;
import com.pelrefen.mcba.base.SignInActivity;
import com.pelrefen.mcba.base.connection.JsonWebbConnection;
import com.pelrefen.mcba.base.data.DataSubjectAsyncTask;
import com.pelrefen.mcba.base.data.ListBuilder;
import com.pelrefen.mcba.base.data.McbaChatAdapter;
import com.pelrefen.mcba.base.messages.WriteLog;
import com.pelrefen.mcba.base.progressTools.SharedProgressDialog;
import com.goebl.david.Webb;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener {


    /**
     * Action for local broadcasts that ask this screen to reload; the receiver listens for it only
     * between onResume and onPause.
     */
    public static final String BROADCAST_CHAT = "awm.android.mcba.activity_chat";
    /**
     * Static flag that is true between onStart and onStop, so other code can tell whether a chat
     * screen is currently visible.
     */
    public static boolean running;
    private static final String TAG = "Chat";
    /**
     * Request code that onActivityResult checks before reading a result's text.
     */
    private static final int ADMIN_LIST = 100;
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private static final String MESSAGE_SENT_EVENT = "message_sent";
    /**
     * Backing list for ChatAdapter, which casts each entry to ConversationItem. ListBuilder fills
     * it during a load, sendMessage appends to it and loadConversationList clears it.
     */
    private ArrayList<GenericArrayListItem> mConversationList = new ArrayList<GenericArrayListItem>();
    private ChatAdapter adapter;
    private EditText txt;
    private String mRecipientToken;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView sendingTo;
    /**
     * The four admin fields below hold their initial values until getAdmin's background request
     * succeeds; if it fails, the email query parameters go out empty.
     */
    private String mAdminEmail = "";
    private String mAdminId  = "";
    private String mAdminToken;
    private String mExpertName = "";
    private String lastRecipient = "";
    /**
     * Created on first send in sendMessageToDevice unless one was injected earlier through
     * setMessageSender.
     */
    private ISendChatMessage chatMessageSender = null;

    private SharedProgressDialog progressDialog = null;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Stays empty when the intent has no extras, and becomes null when extras exist without
     * "conversation_id"; both cases are treated as the client starting or continuing its own
     * conversation.
     */
    private String conversationId = "";
    private String senderId = "";

    /**
     * Set in onCreate; true only when a non-empty conversation id was passed. It selects layouts
     * and display names in getView.
     */
    private boolean isAdmin = false;

    // logging variables
    private String logUrl  = "http://applogs.example/wp-content/plugins/app-plugin/catchLog.php";
    private WriteLog writeLog = new WriteLog(logUrl);
    /**
     * Sends a line to the remote log through WriteLog under a fixed tag for this class.
     */
    private void print(String msg) {
        writeLog.log(msg, "{java} ChatActivity");
    }

    /**
     * Replaces the sender used for outgoing messages; once set, sendMessageToDevice does not
     * create its own.
     */
    public void setMessageSender(ISendChatMessage messageSender) {
        this.chatMessageSender = messageSender;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        print("on create called.");
        Settings settings = Settings.getInstance();
        mFirebaseAuth = settings.getmFirebaseAuth();
        mFirebaseUser = settings.getmFirebaseUser();
        mFirebaseDatabaseReference = settings.getmFirebaseDatabaseReference();
        mExpertName = settings.getAppName();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Checks the user cached in Settings rather than the local user; with no cached user, the
        // screen hands over to sign-in and stops before any layout is set.
        if (mFirebaseUser == null) {
            Intent mainIntent = new Intent(this, SignInActivity.class);
            mainIntent.putExtra("Caller", "ChatActivity");
            startActivity(mainIntent);
            this.finish();
            return;
        }

        // getAdmin blocks the main thread until its network thread finishes. A JSON null token
        // reads back from org.json as the string "null", so that counts as missing too.
        mAdminToken = getAdmin();
        if (mAdminToken == null || "null".equals(mAdminToken)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChatActivity.this, "The Expert has not been defined yet!", Toast.LENGTH_LONG).show();
                }
            });
            print("*** ERROR: mAdminToken is null!  " +
                    "Make sure admin is defined in the database! ***");
            this.finish();
            return;
        }
        // This device's FCM token; if it equals the admin token, this device belongs to the admin.
        String myToken = FirebaseInstanceId.getInstance().getToken();

        // get the conversation id if one was passed in.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.conversationId = extras.getString("conversation_id");
        }

        // An admin with no specific conversation (null or empty id) is routed to the admin list
        // screen. An admin with an id stays here to view that one conversation.
        if (mAdminToken.equals(myToken)) {
            if (this.conversationId  == null) {
                print("the token is admin and the conversationId variable is null.");
                print("sending to admin chat activity");
                Intent mainIntent = new Intent(this, AdminChatActivity.class);
                mainIntent.putExtra("Caller", "ChatActivity");
                startActivity(mainIntent);
                this.finish();
                return;
            }
            // This check comes after the null test above, so calling length() here is safe.
            if (this.conversationId.length() == 0) {
                print("the token is admin and the conversationId length is zero.");
                print("sending to admin chat activity");
                Intent mainIntent = new Intent(this, AdminChatActivity.class);
                mainIntent.putExtra("Caller", "ChatActivity");
                startActivity(mainIntent);
                this.finish();
                return;
            }
        }

        setContentView(R.layout.activity_chat);

        // Initialize Google Play Services.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        // List view object
        ListView lv = findViewById(R.id.list);

        // List view data
        adapter = new ChatAdapter();
        lv.setAdapter(adapter);
        // Transcript mode together with stack-from-bottom keeps the newest message at the bottom
        // and scrolls there whenever the data changes.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lv.setStackFromBottom(true);

        String urlString = settings.getPushUrl() + "getList.php";

        JsonWebbConnection jwc = new JsonWebbConnection(urlString);
        jwc.addParameter("list_type", "message_list");

        // Picks the query mode. A null or empty id searches by the user's and admin's emails with
        // isAdmin false. An id such as "42" sends list_type=message_list and conversation_id=42
        // with isAdmin true.
        if (this.conversationId == null) {
            // if conversationId is null then it's the client initiating the conversation so it needs
            // to be searched by the user email and the admin email.
            jwc.addParameter("user_email", user.getEmail());
            jwc.addParameter("admin_email", mAdminEmail);
            this.isAdmin = false;
        } else if (this.conversationId.length() != 0) {
            // get conversation by id
            jwc.addParameter("conversation_id", this.conversationId);
            this.isAdmin = true;
        } else {
            jwc.addParameter("user_email", user.getEmail());
            jwc.addParameter("admin_email", mAdminEmail);
            this.isAdmin = false;
        }

        // ListBuilder writes the fetched rows into mConversationList, and the task also receives
        // the adapter. progressDialog is never assigned in this class, so null is passed.
        ListBuilder lb = new ListBuilder<>(mConversationList);
        DataSubjectAsyncTask dsat =
                new DataSubjectAsyncTask(jwc, adapter, progressDialog);
        dsat.addConsumer(lb);
        dsat.execute();

        // show who the message will be sent to when another user's message is tapped
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only taps on messages whose name differs from the user's own display name change
                // the label. sendingTo is assigned below, but before any tap can happen.
                ConversationItem item = adapter.getItem(position);
                if (!item.getName().equals(mFirebaseUser.getDisplayName())) {
                    String text = getString(R.string.send_msg, item.getName());
                    sendingTo.setText(text);
                }
            }
        });

        sendingTo = findViewById(R.id.sendingTo);
        txt = findViewById(R.id.txt);
        // Allows multi-line entry in a plain text field.
        txt.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);

        // Keeps the keyboard closed when the screen opens until the user taps the input.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Button btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }



    /**
     * This method handles the sending of a conversation item.
     */
    private void sendMessage() {

        print("we have entered sendMessage().  notice, no arguments.");
        // An empty input sends nothing and leaves the keyboard as it is.
        if (txt.length() == 0) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);

        String input = txt.getText().toString();
        // Reads the current user from FirebaseAuth again, because the user may have signed out
        // since onCreate.
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        if (user == null) {  // if there is no registered user then go to the SignInActivity class.
            Intent mainIntent = new Intent(this, SignInActivity.class);
            mainIntent.putExtra("Caller", "ChatActivity");
            startActivity(mainIntent);
            this.finish();
            return;
        } else {
            Log.d(TAG, "user name is: " + user.getDisplayName());
            Log.d(TAG, "this users email is: " + user.getEmail());
        }

        String photoUrl = null;
        if (user.getPhotoUrl() != null) {
            photoUrl = user.getPhotoUrl().toString();
        }

        String userName = user.getDisplayName();
        Settings settings = Settings.getInstance();
        // Falls back to the display name stored in Settings when Firebase has none.
        if (userName == null || userName.isEmpty()) {
            String displayName = settings.getDisplayName(getBaseContext());
            if (userName == null || userName.isEmpty()) {
                userName = displayName;
            }
        }

        // The message carries the app's numeric id from Settings as a string.
        ConversationItem chat = new ConversationItem();
        chat.setMcba_id(Integer.toString(settings.getMcbaId()));

        chat.setMessage(input);

        Calendar c = Calendar.getInstance();
        // Stored as "yyyy-MM-dd HH:mm:ss"; getView parses this same pattern back, so a time part
        // of 14:05:09 is shown as "2:05".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(c.getTime());
        String formattedDate = df.format(c.getTime());
        System.out.println(formattedDate);
        chat.setDate(formattedDate);

        String myToken = FirebaseInstanceId.getInstance().getToken();
        chat.setSenderToken(myToken);

        chat.setName(user.getDisplayName());

        chat.setSenderPhotoUrl(photoUrl);

        // A client message is addressed to the admin's device token. An admin message is tagged
        // with the conversation id and with the admin id as sender instead.
        if (this.conversationId == null) {
            chat.setRecipientToken(mAdminToken);
        } else if (this.conversationId.length() == 0) {
            chat.setRecipientToken(mAdminToken);
        } else {
            chat.setConversationId(conversationId);
            chat.setSenderId(mAdminId);
        }

        // The message goes into the local list before it is pushed under messages/<uid> with a
        // generated key and sent to the server, so it shows at once. notifyDataSetChanged then
        // redraws the list.
        mConversationList.add(chat);
        // Push the chat message here.
        mFirebaseDatabaseReference.child("messages")
                .child(user.getUid())
                .push()
                .setValue(chat);
        this.sendMessageToDevice(chat);

        adapter.notifyDataSetChanged();

        // Records a message_sent analytics event with no parameters.
        mFirebaseAnalytics.logEvent(MESSAGE_SENT_EVENT, null);

        // Clear input box
        txt.setText(null);
    }


    /**
     * Reloads the whole conversation from the server, using the same query modes as onCreate; it
     * runs whenever a chat broadcast arrives.
     */
    private void loadConversationList() {
        writeLog.log("*** loadConversationList called... ***", "ChatActivity.loadConv...");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Settings settings = Settings.getInstance();

        String urlString = settings.getPushUrl() + "getList.php";
        JsonWebbConnection jwc = new JsonWebbConnection(urlString);
        jwc.addParameter("list_type", "message_list");
        jwc.addParameter("conversation_id", this.conversationId);

        // A non-empty id queries by conversation; otherwise the user's email and the admin email
        // from getAdmin identify the conversation.
        if (this.conversationId != null && this.conversationId.length() != 0){
            writeLog.log("loading conversation list... conversation id is: " + this.conversationId, "ChatActivity.loadConversationList()");
            jwc.addParameter("conversation_id", this.conversationId);
        } else {

            writeLog.log("conversation id is unknown.  sending user and admin emails in json parameters...", "ChatActiviys.loadConversations");
            jwc.addParameter("user_email",user.getEmail());
            jwc.addParameter("admin_email", this.mAdminEmail);
        }

        print("clearing conversation list...");
        // The list is emptied before the request, so it stays empty on screen until the task
        // refills it.
        this.mConversationList.clear();
        ListBuilder lb = new ListBuilder<>(this.mConversationList);
        DataSubjectAsyncTask dsat = new DataSubjectAsyncTask(jwc, adapter, progressDialog);
        dsat.addConsumer(lb);
        dsat.execute();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The invite entry from the shared menu stays visible but cannot be chosen on this screen.
        menu.findItem(R.id.invite_menu).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Signs out of both Firebase and Google sign-in and clears the cached user before
        // returning to sign-in.
        if (item.getItemId() == R.id.sign_out_menu) {
            mFirebaseAuth.signOut();
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            mFirebaseUser = null;
            startActivity(new Intent(this, SignInActivity.class));
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        // running is set before super.onStart and cleared in onStop, which keeps it in step with
        // visibility.
        running = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        running = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means reloads only happen while the screen
        // is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(BROADCAST_CHAT));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    // Handling the received Chat message
    private void handleChat(Bundle bundle) {
        // The bundle is not read; any broadcast just causes a full reload.
        writeLog.log("inside handle chat...", "ChatActivity.handleChat()");
        this.loadConversationList();
    }

    // Receiver for chat broadcasts
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            writeLog.log("calling handleChat...", "ChatActivity.onReceive()");
            handleChat(intent.getExtras());
        }
    };

    /**
     * super is not called, so back does not finish this activity; MCBAActivity is started on top
     * of it.
     */
    @Override
    public void onBackPressed() {
        Intent mcbaIntent = new Intent(ChatActivity.this, MCBAActivity.class);
        startActivity(mcbaIntent);
    }


    /**
     * Reads mConversationList directly, so its count and items always follow that list; the item
     * id is simply the position.
     */
    private class ChatAdapter extends BaseAdapter implements McbaChatAdapter {


        @Override
        public int getCount() {
            return mConversationList.size();
        }

        public ConversationItem getItem(int position) {
            return (ConversationItem) mConversationList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Inflates a new view on every call. chat_message_sent or chat_message is chosen from
         * isAdmin, the message name, its sender id and the admin's email and id, along with the
         * name shown above the text.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {

            if (mFirebaseUser == null) {
                print("getView: No User!");
            }

            Settings settings = Settings.getInstance();

            String mEmailAddress = mFirebaseUser.getEmail();
            String mName = mFirebaseUser.getDisplayName();

            ConversationItem chatMessage = getItem(position);

            String chatMessageName = chatMessage.getName();
            // A message with no name takes the sign-in email from Settings, and that name is
            // written back into the item so later redraws reuse it.
            if (chatMessageName == null) {
                print("chat message name is null!  getting it from settings...");
                chatMessageName = settings.getThis_sign_in_email();
                chatMessage.setName(chatMessageName);
            }

            String displayName = "";

            // With isAdmin true and an empty name, the admin is seeing their own message, so it is
            // drawn as sent under the expert's name.
            if (isAdmin && chatMessageName.equals("")) { // a message written by the admin, seen by the admin
                displayName = mExpertName;
                v = getLayoutInflater().inflate(R.layout.chat_message_sent, null);
            } else if (!isAdmin && chatMessageName.equals("") && chatMessage.getSenderId().equals(mAdminId) || chatMessageName.equals(mAdminEmail)) { // a message from the admin
                displayName = mExpertName;
                v = getLayoutInflater().inflate(R.layout.chat_message, null);
            } else if (!isAdmin && !chatMessageName.equals("") || !isAdmin && chatMessage.getSenderId() != mAdminId) {
                displayName = settings.getDisplayNames().get(chatMessageName);
                if (displayName == null) {
                    displayName = "";
                }
                v = getLayoutInflater().inflate(R.layout.chat_message_sent, null);
            } else if (isAdmin && !chatMessageName.equals(mAdminEmail)) {
                displayName = settings.getDisplayNames().get(chatMessageName);
                if (displayName == null) {
                    displayName = "";
                }
                v = getLayoutInflater().inflate(R.layout.chat_message, null);
            } else {

                System.out.println("*** ERROR BAD LOGIC isAdmin: " + isAdmin + "and chat message name: " + chatMessageName + " ***");
            }

            // Converts the stored timestamp to a 12-hour "h:mm" time; if parsing fails, the time
            // label is left blank.
            TextView timeText = v.findViewById(R.id.text_message_time);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat tf = new SimpleDateFormat("h:mm");
            Date formattedDate = null;
            String save_date = "";
            try {
                System.out.println("date: " + chatMessage.getDate());
                formattedDate = df.parse(chatMessage.getDate());
                save_date = tf.format(formattedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            timeText.setText(save_date);

            TextView txt = v.findViewById(R.id.message);
            txt.setText(chatMessage.getMessage());

            txt = v.findViewById(R.id.name);
            txt.setText(" " + displayName + " ");

            return v;
        }
    }


    /**
     * Runs a POST with messaging=get_admin_token on a new thread and joins it, so the caller waits
     * for the full round trip. Fields change only when "result" contains "success"; on any
     * exception they keep their values, and the current mAdminToken, null at first, is returned.
     */
    private String getAdmin() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Settings settings = Settings.getInstance();
                    String url;
                    // The endpoint is the base URL plus the app directory when a base URL is set,
                    // otherwise the push URL, with the messaging file name from resources
                    // appended.
                    if (settings.getBaseUrl() != null && !settings.getBaseUrl().isEmpty()) {
                        url = settings.getBaseUrl() + settings.getMcbaDir();
                    } else { // if the base url cannot be found in the settings then use the push url
                        url = settings.getPushUrl();
                    }

                    url = url + getString(R.string.messaging_file);

                    Webb webb = Webb.create();
                    JSONObject response = webb.post(url)
                            .param("messaging", "get_admin_token")
                            .ensureSuccess()
                            .asJsonObject()
                            .getBody();
                    if (response.getString("result").contains("success")) {
                        mAdminToken = response.getString("token");
                        mAdminEmail = response.getString("email");
                        mAdminId = response.getString("ID");

                        String firstName = response.getString("first_name");
                        String lastName = response.getString("last_name");
                        // The expert name shown in the list is built as first name, a space, then
                        // last name.
                        mExpertName = firstName + " " + lastName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAdminToken;
    }


    /**
     * Posts {"to": reg_token, "data": conversation} to the FCM send endpoint on a background
     * AsyncTask with the Settings server key as authorization; the response body or any exception
     * is only logged.
     */
    private void sendMessageToDevice(final String reg_token, final JSONObject conversation) {
        AsyncTask<Void, Void, Void> pushMessageTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject json = new JSONObject();
                    json.put("to", reg_token);
                    json.put("data", conversation);

                    RequestBody body = RequestBody.create(JSON, json.toString());
                    Settings settings = Settings.getInstance();
                    Log.d(TAG, "key set: " + (settings.getGcmKey() != null));
                    Request request = new Request.Builder()
                            .header("Authorization", " key=" + settings.GCM_SERVERKEY)
                            .url("https://fcm.googleapis.com/fcm/send")
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    String finalResponse = response.body().string();
                    Log.d(TAG, "doInBackground: " + finalResponse);
                } catch (Exception e) {
                    Log.d(TAG, "" + e);
                }
                return null;
            }
        };
        pushMessageTask.execute();
    }

    /**
     * Builds the chatMessageInput.php endpoint from the base URL and app directory, creates a
     * SendChatMessage for it on first use, and hands the message to whichever sender is set.
     */
    private void sendMessageToDevice(ConversationItem chatMessage) {
        Settings settings = Settings.getInstance();
        String url = settings.getBaseUrl() + settings.getMcbaDir();
        if (chatMessageSender == null) {
            print("creating SendChatMessageObject with url: " + url + "chatMessageInput.php");
            this.setMessageSender(new SendChatMessage(url + "chatMessageInput.php"));
        }
        this.chatMessageSender.send(chatMessage);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        print("onConnectionFailed:" + connectionResult);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        if (request_code == ADMIN_LIST) {
            if (result_code == RESULT_OK) {
                String result = data.getStringExtra(Intent.EXTRA_TEXT);
                TextView textView = findViewById(R.id.textView);
                textView.setText(result);
            }
        }
    }

    public String getmRecipientToken() {
        return mRecipientToken;
    }

    public void setmRecipientToken(String mRecipientToken) {
        this.mRecipientToken = mRecipientToken;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getmAdminId() {
        return mAdminId;
    }

    public void setmAdminId(String mAdminId) {
        this.mAdminId = mAdminId;
    }
}
