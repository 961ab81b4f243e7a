/*
 * Builds the JSON request object that a remote query endpoint expects, with keys for action,
 * table, rows and conditions. Callers create it with an action and a table, add optional fields
 * with the setters, then send getJson() as a string parameter. The main method sends a delete on
 * the chat messages table with no conditions.
 */
package com.pelrefen.mcba.base.data;

import com.pelrefen.mcba.base.connection.JsonWebbConnection;

import org.json.JSONObject;

public class Query {
    /**
     * Created in the constructor; getJson returns this same instance, so setter calls made later
     * change what earlier callers hold.
     */
    private JSONObject json = null;

    public Query(String _action, String _table) {
        json = new JSONObject();
        try {
            json.put("action", _action);
            json.put("table", _table);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRows(String _rows) {
        try {
            // put replaces an existing key, so calling a setter twice keeps only the last value.
            json.put("rows", _rows);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setConditions(String _conditions) {
        try {
            json.put("conditions", _conditions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the action set in the constructor.
     */
    public void setAction(String _action) {
        try {
            json.put("action", _action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public static void main(String[] args) {

        JsonWebbConnection json = new JsonWebbConnection("http://localhost/app.example/public_html/wp-content/plugins/MCBA-Wordpress/catchQuery.php");
        Query query = new Query("delete", "wp_mcba_chat_messages");
        json.addParameter("query", query.getJson().toString());

        Object response = json.getResponse();
        System.out.println("response from catchQuery: " + response);
    }
}
