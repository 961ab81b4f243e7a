/*
 * Shows a list of chat conversations in a RecyclerView, loaded from two server scripts under the
 * push URL held in Settings. Each load builds an adapter over the shared itemList and runs two
 * DataSubjectAsyncTasks. One fills the list through a ListBuilder, and the other feeds a
 * ConversationMapBuilder. A local broadcast with the UPDATE_CONVERSATION_LIST action triggers a
 * reload, but only between onResume and onPause, while the receiver is registered. A single
 * progress dialog is created on first load and shared by both tasks.
 */
package com.pelrefen.mcba.base.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.pelrefen.mcba.base.R;
import com.pelrefen.mcba.base.Settings;
import com.pelrefen.mcba.base.connection.JsonWebbConnection;
import com.pelrefen.mcba.base.data.ConversationMapBuilder;
import com.pelrefen.mcba.base.data.DataSubjectAsyncTask;
import com.pelrefen.mcba.base.data.ListBuilder;
import com.pelrefen.mcba.base.messages.WriteLog;
import com.pelrefen.mcba.base.progressTools.SharedProgressDialog;

import java.util.ArrayList;

public class AdminChatActivity extends AppCompatActivity {

    /**
     * Action string that other components broadcast locally to ask this screen to reload.
     */
    public static final String UPDATE_CONVERSATION_LIST = "awm.android.mcba.update_conversation_list";
    public static final String TAG = "AdminChatActivity";
    /**
     * Handed to both the adapter and the ListBuilder, so rows the builder adds are the rows the
     * adapter shows.
     */
    ArrayList<GenericArrayListItem> itemList = new ArrayList<>();
    RecyclerView recyclerView;
    private SharedProgressDialog mProgressDialog;

    // create a writeLog object for debugging
    private String logUrl = "http://logs.example/wp-content/plugins/MCBA-Wordpress/catchLog.php";
    private WriteLog writeLog = new WriteLog(logUrl);
    /**
     * Sends each message through WriteLog, tagged with this class name.
     */
    private void print(String string) { writeLog.log(string,"{java} AdminChatActivity"); }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)  {
            print("calling populateListItems...");
            // Reloads using the activity's launch extras from getIntent(), not the extras of the
            // received broadcast intent.
            populateListItems(getIntent().getExtras());
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_chat);

        // onResume registers this activity to receive messages

        populateListItems(getIntent().getExtras());

    }

    /**
     * Each call creates a new adapter and sets it on the RecyclerView, replacing the previous one.
     */
    public void populateListItems(Bundle args) {

        ConversationArrayAdapter adapter = new ConversationArrayAdapter(R.layout.admin_chat_item, itemList, this);

        // set up the recycler view with the adapter
        recyclerView = this.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The dialog is created only once, so repeated reloads reuse the same instance that
        // onStart may already be showing.
        if (mProgressDialog == null) {
            mProgressDialog = new SharedProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        // retrieve data
        print("populating list items...");
        Settings settings = Settings.getInstance();
        // The push URL is joined to the script name directly, so it must already end with a path
        // separator.
        String url = settings.getPushUrl() + "getList.php";
        JsonWebbConnection webb = new JsonWebbConnection(url);
        webb.addParameter("list_type", "conversation_list");
        ListBuilder listBuilder = new ListBuilder(itemList);
        // create the async task
        DataSubjectAsyncTask dataSubject =
                new DataSubjectAsyncTask(
                        webb, adapter, mProgressDialog);
        dataSubject.addConsumer(listBuilder);

        print("executing data subject async task...");
        // Passes an empty varargs array.
        dataSubject.execute(new Integer[0]);

        // retrieve the conversation map
        url = settings.getPushUrl() + "getConversationMap.php";
        webb = new JsonWebbConnection(url);
        ConversationMapBuilder mapBuilder = new ConversationMapBuilder();
        // Given no adapter, only the progress dialog.
        DataSubjectAsyncTask mapSubject =
                new DataSubjectAsyncTask(
                        webb, null, mProgressDialog);
        mapSubject.addConsumer(mapBuilder);
        mapSubject.execute(new Integer[0]);

    }

    public void showProgressDialog() {
        mProgressDialog.show();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() called in AdminChatActivity.");
        print("onStart() called in AdminChatActivity.");
        // Shows the dialog only while nothing is loaded yet, so returning to the screen with rows
        // already present does not show it again.
        if(itemList.size() == 0)
            showProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called in AdminChatActivity.");
        print("onResume() called in AdminChatActivity.");
        // Paired with the unregister in onPause, so reload broadcasts are handled only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(UPDATE_CONVERSATION_LIST));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

}
