/*
 * Holds a target URL, a mutable parameter map and a Webb client for subclasses to send requests
 * with. getResponse here only returns what was stored through setResponse, so a request is made
 * only by an override such as JsonWebbConnection's.
 */
package com.pelrefen.mcba.base.connection;

import com.goebl.david.Webb;

import java.util.HashMap;
import java.util.Map;

public class WebbConnection implements IConnection {
    private String sendToUrl = "";
    private Map<String, Object> parameters = new HashMap<String, Object>();
    protected Object response = null;
    private Webb connection = Webb.create();

    public WebbConnection(String pushToUrl) {
        setSendToUrl(pushToUrl);
    }

    public Object getResponse() {
        return this.response;
    }

    /**
     * Keys in the HashMap are unique, so adding the same key again replaces the earlier value.
     */
    public void addParameter(String key, String value) {
        getParameters().put(key, value);
    }

    protected void setResponse(Object response) {
        this.response = response;
    }

    public String getSendToUrl() {
        return sendToUrl;
    }

    public void setSendToUrl(String sendToUrl) {
        this.sendToUrl = sendToUrl;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Webb getConnection() {
        return connection;
    }

    public void setConnection(Webb connection) {
        this.connection = connection;
    }
}
