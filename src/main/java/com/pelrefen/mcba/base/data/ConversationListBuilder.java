/*
 * Turns a JSON response holding a "conversations" array into ConversationItem entries, which it
 * appends to a list the caller supplies. It works as an IDataConsumer, so a data subject can feed
 * it the fetched response.
 */
package com.pelrefen.mcba.base.data;

import com.pelrefen.mcba.base.chat.ConversationItem;
import com.pelrefen.mcba.base.chat.ConversationArrayAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListBuilder implements IDataConsumer {

    private ArrayList<ConversationItem> itemList = null;
    private ConversationArrayAdapter conversationArrayAdapter = null;

    /**
     * The list is kept by reference, so items appended later show up in the caller's list; nothing
     * clears it first.
     */
    public ConversationListBuilder(ArrayList<ConversationItem> itemList) {
        this.itemList = itemList;
    }

    @Override
    public void consumeData(Object _jsonObject) {
        // The cast assumes the subject delivered a JSONObject; any other type throws
        // ClassCastException.
        JSONObject jsonObject = (JSONObject) _jsonObject;
        JSONArray response = null;
        try {
             // If the "conversations" key is missing, the whole call stops without touching the
             // list.
             response = jsonObject.getJSONArray("conversations");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String conversationId = "";
        String adminEmail = "";
        String userEmail = "";

        // admin feed
        for(int i = 0; i < response.length(); i++) {
            // format response
            try {
                conversationId = response.getJSONObject(i).get("conversation_id").toString();
                adminEmail = response.getJSONObject(i).get("admin").toString();
                userEmail = response.getJSONObject(i).get("user").toString();
                // Only the user email and conversation id come from the entry; both unread counts
                // are 0 and the last argument is empty.
                itemList.add(new ConversationItem(userEmail, "https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_272x92dp.png", conversationId, 0, 0, ""));

            } catch (JSONException e) {
                // A malformed entry is skipped and the loop goes on, so one bad element drops only
                // that item.
                e.printStackTrace();
            }
        }

    }



    public static void main(String[] args) {

    }
}
