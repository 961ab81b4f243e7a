/*
 * Performs a blocking JSON POST with the accumulated parameters. Through recordAck, it also
 * forwards a received message's sender, date and text to an acknowledgement endpoint. recordAck
 * builds a separate connection for each ack instead of reusing this one's URL or parameters, and
 * logs the reply through WriteLog.
 */
package com.pelrefen.mcba.base.connection;

import com.pelrefen.mcba.base.messages.WriteLog;

import org.json.JSONObject;

public class JsonWebbConnection extends WebbConnection {
    private String logUrl = "http://app-host.example/wp-content/plugins/MCBA-Wordpress/catchLog.php";
    private WriteLog writeLog = new WriteLog(logUrl);

    public JsonWebbConnection(String pushToUrl) {
        super(pushToUrl);
    }
    public Object getResponse() {
        Object responseObject = null;
        try {
            // Each call sends a fresh request. ensureSuccess makes a non-success HTTP status
            // throw, so that case, network errors and unparsable bodies all end in the catch and a
            // null return.
            responseObject = getConnection()
                    .post(getSendToUrl())
                    .params(getParameters())
                    .ensureSuccess()
                    .asJsonObject()
                    .getBody();
        } catch (Exception connectError) {
            connectError.printStackTrace();
        }
        return responseObject;
    }

    public void recordAck(JSONObject jsonObject) {
        // If any of the three keys is missing or is not readable as a string, getString throws and
        // the method returns without sending anything.
        String name = "", date = "", message = "";
        try {
            name = jsonObject.getString("sender_name");
            date = jsonObject.getString("date");
            message = jsonObject.getString("message");
        } catch (Exception getValue) {
            getValue.printStackTrace();
            return;
        }
        JsonWebbConnection jsonWebbConnection = new JsonWebbConnection("http://app-host.example/wp-content/plugins/MCBA-Wordpress/recordAck.php");
        jsonWebbConnection.addParameter("sender_name", name);
        jsonWebbConnection.addParameter("date", date);
        jsonWebbConnection.addParameter("message", message);
        Object response = jsonWebbConnection.getResponse();
        // String.valueOf turns a failed, null response into the text "null" instead of throwing.
        writeLog.log(String.valueOf(response), "{java} JsonWebbConnection::recordAck()");
    }

    /**
     * Manual entry point that posts fixed sample values to the ack endpoint and logs the reply.
     */
    public static void main(String[] args) {

        WriteLog writeLog = new WriteLog("http://app-host.example/wp-content/plugins/MCBA-Wordpress/catchLog.php");
        JsonWebbConnection jsonWebbConnection = new JsonWebbConnection("http://app-host.example/wp-content/plugins/MCBA-Wordpress/recordAck.php");
        jsonWebbConnection.addParameter("author", "Alex");
        jsonWebbConnection.addParameter("time", "2019-03-05 20:32:56");
        jsonWebbConnection.addParameter("message", "hello from unit test.");
        writeLog.log(String.valueOf(jsonWebbConnection.getResponse()), "{java} jsonWebbConnection::main");
    }
}
