/*
 * Consumer that rebuilds a shared item list from a JSON response. It clears the list, reads a
 * "list" array and a "type" string, then turns each element into a ConversationItem shaped by that
 * type. "conversation_list" entries become conversations with unread counts, and "message_list"
 * entries become messages with an author, text and time. The list is the one an array adapter
 * displays, so the adapter must be notified after this runs.
 */
package com.pelrefen.mcba.base.data;

import com.pelrefen.mcba.base.chat.ConversationItem;
import com.pelrefen.mcba.base.chat.GenericArrayListItem;
import com.pelrefen.mcba.base.messages.WriteLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListBuilder<T> implements IDataConsumer {

    /**
     * Shared by reference with the caller; consumeData changes it in place.
     */
    private ArrayList<GenericArrayListItem> itemList = null; // filled with the array of items and used by an array adapter

    // logging
    private String logUrl = "http://app.example/wp-content/plugins/MCBA-Wordpress/catchLog.php";
    /**
     * print() sends messages to the remote log endpoint through WriteLog.
     */
    private WriteLog writeLog = new WriteLog(logUrl);
    private void print(String _message) {
        writeLog.log(_message, "{java} ListBuilder");
    }

    public ListBuilder(ArrayList<GenericArrayListItem> _list) {
        itemList = _list;
    }


    @Override
    public void consumeData(Object _jsonObject) {

        // clear this list of all data
        itemList.clear();

        // If the argument is null, toString throws NullPointerException before any parsing.
        print("jsonObject to string: " + _jsonObject.toString());

        JSONObject jsonObject = (JSONObject) _jsonObject;
        JSONArray response = null;
        String type = "";

        try {
            response = jsonObject.getJSONArray("list");
            if (response == null) {
                print("data from getJSONArray(list) is null, exiting...");
                return;
            }
            // A missing "type" key also ends the call, leaving the list empty.
            type = jsonObject.get("type").toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // generic items
        String author = "";
        String message = "";
        String time = "";
        String senderId = "";

        // admin items
        String adminEmail = "";
        // These variables live outside the loop, so values carry from one element to the next. In
        // "message_list" the unread counts stay 0, and in "conversation_list" senderId stays empty
        // unless an earlier message element set it.
        String userEmail = "";
        String conversationId = "";
        int adminUnreadMessageCount = 0;
        int userUnreadMessageCount = 0;

        for(int i = 0; i < response.length(); i++) {
            // format response
            try {

                // A type that matches no case skips every element, so the list stays empty.
                switch (type) {
                    case "conversation_list":
                        conversationId = response.getJSONObject(i).get("conversation_id").toString();
                        adminEmail = response.getJSONObject(i).get("admin").toString();
                        userEmail = response.getJSONObject(i).get("user").toString();
                        // getInt accepts numbers or numeric strings; any other value throws and
                        // skips this element.
                        adminUnreadMessageCount = response.getJSONObject(i).getInt("admin_unread_messages");
                        userUnreadMessageCount = response.getJSONObject(i).getInt("user_unread_messages");
                        itemList.add(new ConversationItem(userEmail, "https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_272x92dp.png", conversationId, adminUnreadMessageCount, userUnreadMessageCount, senderId));
                        break;
                    case "message_list":
                        conversationId = response.getJSONObject(i).get("conversation_id").toString();
                        author = response.getJSONObject(i).get("author").toString();
                        message = response.getJSONObject(i).get("message").toString();
                        time = response.getJSONObject(i).getString("time");
                        senderId = response.getJSONObject(i).getString("sender_id");
                        // Message items reuse ConversationItem with the author in the name slot,
                        // and their message and date are set after construction.
                        ConversationItem conversationItem = new ConversationItem(author, "https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_272x92dp.png", conversationId, adminUnreadMessageCount, userUnreadMessageCount, senderId);
                        conversationItem.setMessage(message);
                        conversationItem.setDate(time);
                        itemList.add(conversationItem);
                        break;
                }

            } catch (JSONException e) {
                // A bad element is logged and skipped; the rest of the array is still added.
                e.printStackTrace();
            }
        }

    }

    public static void main(String[] args) {

    }
}
