/*
 * Looks up a user's push id by email through a remote query endpoint. It builds a select Query on
 * the users table, posts it as a JSON string and returns the "response" field of the reply.
 */
package com.pelrefen.mcba.base.data;

import com.pelrefen.mcba.base.connection.JsonWebbConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PhpInterface {

    public PhpInterface() {

    }

    public String getToken(String _email) {

        JsonWebbConnection json = new JsonWebbConnection("http://app.example/public_html/wp-content/plugins/MCBA-Wordpress/catchQuery.php");
        Query query = new Query("select", "wp_mcba_users");
        query.setRows("pushid");
        // The email is escaped before it is quoted into the condition, so O'Neil becomes O''Neil.
        query.setConditions("email='" + escapeSqlLiteral(_email) + "'");
        json.addParameter("query", query.getJson().toString());
        Object response = json.getResponse();
        JSONObject jsonResponse = null;
        String data = null;
        try {
             jsonResponse = new JSONObject(String.valueOf(response));
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not valid JSON makes the method return null.
            return null;
        }

        try {
            // If the reply has no "response" string, data stays null and null is returned.
            data = jsonResponse.getString("response");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    // escapes a value placed inside a single-quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // A null value is returned unchanged. Otherwise backslashes are doubled and single quotes
        // doubled, so a\b'c becomes a\\b''c.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
