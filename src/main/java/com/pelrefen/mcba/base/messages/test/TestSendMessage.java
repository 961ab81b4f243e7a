/*
 * Sends chat messages by turning a ConversationItem into POST parameters for the inherited
 * SendMessage, then running itself on a new thread. It also logs through a WriteLog aimed at a
 * fixed log script. main first looks up a push id with a JSON query connection. It then sends one
 * message each way between the two accounts, swapping which side uses the looked-up id.
 */
package com.pelrefen.mcba.base.messages.test;

import com.pelrefen.mcba.base.chat.ConversationItem;
import com.pelrefen.mcba.base.chat.ISendChatMessage;
import com.pelrefen.mcba.base.connection.JsonWebbConnection;
import com.pelrefen.mcba.base.data.Query;
import com.pelrefen.mcba.base.messages.SendMessage;
import com.pelrefen.mcba.base.messages.WriteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * tests sending of message
 * */
public class TestSendMessage extends SendMessage implements ISendChatMessage {
    private String logUrl = "";
    private WriteLog log = null;

    /** Constructor
     *
     *@param sndToUrlArg : String : url of where to send the message (php script)
     */
    TestSendMessage(String sndToUrlArg) {
        // The parent keeps this URL as the POST target that run() posts to.
        super(sndToUrlArg);
        logUrl = "http://localhost/app-host.example/public_html/wp-content/plugins/MCBA-Wordpress/catchLog.php";
        log = new WriteLog(logUrl);
    }

    /**
     * implementation of ISendChatMessage
     */
    @Override
    public void send(ConversationItem item) {

        addParameter("sender_name", item.getName() /* sender name */);//maybe email address
        addParameter("recipient", item.getRecipientToken());
        addParameter("sender_photo_url", item.getSenderPhotoUrl());
        addParameter("sender_token", item.getSenderToken());
        // The date is sent as the text produced by toString() of whatever getDate() returns.
        addParameter("date", item.getDate().toString());
        addParameter("type", "activity_chat"); // chat messages
        addParameter("message", item.getMessage());// chat message
        // The thread runs the inherited run(), so send() returns at once; the server's answer
        // appears in getResponseString() only after that thread finishes.
        new Thread(this).start();
    }

    /**
     * test: looks up the recipient's push token and sends a chat message in each direction
     */
    public static void main(String[] args) {
        JsonWebbConnection conn = new JsonWebbConnection("http://localhost/app-host.example/public_html/wp-content/plugins/MCBA-Wordpress/catchQuery.php");

        Query query = new Query("select","wp_mcba_users");
        query.setRows("pushid");
        query.setConditions("email='user.one@mail.example'");
        conn.addParameter("query", query.getJson().toString());

        String respString = conn.getResponse().toString();
        JSONObject json = null;
        try {
            json = new JSONObject(respString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the lookup reply has no string under the key response, getString throws, the
        // exception is printed, and pushId stays null.
        String pushId = null;
        try {
            pushId = json.getString("response");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "http://localhost/app-host.example/public_html/wp-content/plugins/MCBA-Wordpress/chatMessageInput.php";
        TestSendMessage msgSender = new TestSendMessage(url);

        ConversationItem item = new ConversationItem();
        item.setName("user.one@mail.example");
        // The looked-up id is the recipient here, and the fixed token is the sender; the second
        // message reverses both roles.
        item.setRecipientToken(pushId/*receipient token*/);
        item.setSenderPhotoUrl("http://localhost/somephoto.jpg");
        item.setSenderToken("<FCM_TOKEN_3>");
        item.setDate("Mar 19 2018 - 14:39");
        // WriteLog posts on its own thread, so this log entry and the chat message that follows
        // may reach their scripts in either order.
        msgSender.log.log("sending chat message from bill to jane...","TestSendMessage::main");

        msgSender.send(item);

        msgSender = new TestSendMessage(url); // the first message's thread still reads its own parameters
        item = new ConversationItem();
        item.setName("user.two@mail.example");
        item.setRecipientToken("<FCM_TOKEN_3>");
        item.setSenderPhotoUrl("http://localhost/somephoto.jpg");
        item.setSenderToken(pushId /*send token*/);
        item.setDate("Mar 19 2018 - 14:39");
        msgSender.log.log("sending chat message from jane to bill...","TestSendMessage::main");

        msgSender.send(item );

    }

}// class
