/*
 * Android AsyncTask form of the fetch-and-feed pattern. doInBackground gets one response from an
 * IConnection and passes it to each registered IDataConsumer off the UI thread. Then
 * onPostExecute, on the UI thread, dismisses the shared progress dialog and tells the chat adapter
 * to refresh. Consumers fill shared lists in the background, and the adapter notification
 * afterwards lets the views show them.
 */
package com.pelrefen.mcba.base.data;

import android.os.AsyncTask;

import com.pelrefen.mcba.base.connection.IConnection;
import com.pelrefen.mcba.base.messages.WriteLog;
import com.pelrefen.mcba.base.progressTools.SharedProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class DataSubjectAsyncTask extends AsyncTask<Integer, String, Long> {

    private IConnection connection = null;
    private Object response = null;
    private List<IDataConsumer> dataConsumers = new ArrayList<IDataConsumer>();
    private McbaChatAdapter arrayAdapter = null;
    private SharedProgressDialog progressDialog = null;

    // logging
    private String logUrl = "http://app.example/wp-content/plugins/MCBA-Wordpress/catchLog.php";
    /**
     * Messages from print() go through WriteLog to the remote log endpoint under a fixed tag.
     */
    private WriteLog writeLog = new WriteLog(logUrl);

    private void print(String _message) {
        writeLog.log(_message, "{java} ChatActivity");
    }

    /**
     * The adapter and the dialog may be null; onPostExecute checks each one before using it.
     */
    public DataSubjectAsyncTask(IConnection _connection, McbaChatAdapter _arrayAdapter, SharedProgressDialog _progressDialog) {
        connection = _connection;
        arrayAdapter = _arrayAdapter;
        progressDialog = _progressDialog;
    }

    public void addConsumer(IDataConsumer _dataConsumer) {
        dataConsumers.add(_dataConsumer);
    }

    public void feedData() {
        System.out.println("feeding data...");
        for(IDataConsumer dataConsumer : dataConsumers) {
            dataConsumer.consumeData(response);
        }
    }

    @Override
    protected Long doInBackground(Integer... integers) {
        try {
            System.out.println("getting response...");
            response = connection.getResponse();
            // Consumers run here on the background thread, not on the UI thread.
            feedData();
        } catch (Exception e) {
            // A failed fetch or consumer is only printed; onPostExecute still runs, so the dialog
            // closes and the adapter refreshes with whatever the lists hold.
            e.printStackTrace();
        }

        // The result value is fixed, and onPostExecute does not use it.
        return 1000L;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Here is where we can change the ui safely (runs on ui thread)

        System.out.println("updating ui...");
        if (progressDialog == null) {
            print("this progress dialog is null!");
        } else {
            hideProgressDialog();
        }
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
    }

    // helpers
    public void hideProgressDialog() {
        // The isShowing check means an already closed dialog is not dismissed again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void main(String[] args) {

    }

}
