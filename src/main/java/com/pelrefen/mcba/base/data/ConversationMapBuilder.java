/*
 * Builds an email-to-full-name map from a "display_names" array in a JSON response and stores it
 * in the shared Settings singleton, acting as an IDataConsumer fed by a data subject.
 */
package com.pelrefen.mcba.base.data;

import com.pelrefen.mcba.base.Settings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMapBuilder implements IDataConsumer
{
    public ConversationMapBuilder() {

    }

    @Override
    public void consumeData(Object _jsonObject) {

        HashMap<String, String> displayNames = new HashMap<>();
        Settings settings = Settings.getInstance();

        try {
            JSONObject jsonObject = (JSONObject) _jsonObject;
            JSONArray response = jsonObject.getJSONArray("display_names");

            for(int i = 0; i < response.length(); i++) {
                String emailName = response.getJSONObject(i).get("email").toString();
                // The full name is the first and last name joined by one space, so "Ada" and
                // "Lovelace" give "Ada Lovelace"; if an email repeats, the last entry's name wins.
                String userName = response.getJSONObject(i).get("first_name").toString() + " " + response.getJSONObject(i).get("last_name").toString();
                displayNames.put(emailName, userName);
            }

            // Settings is updated only after every entry parses; a JSONException in any single
            // entry skips this call and keeps the earlier display names.
            settings.setDisplayNames(displayNames);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
