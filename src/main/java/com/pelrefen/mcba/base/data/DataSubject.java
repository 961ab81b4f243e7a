/*
 * Fetches one response from an IConnection and passes it to each registered IDataConsumer in the
 * order they were added. It is a Runnable meant for a worker thread: consumers are added first,
 * then run() calls the connection and hands the stored response to each one. The main method shows
 * this sequence with a JSON web connection and a printing consumer.
 */
package com.pelrefen.mcba.base.data;

import com.pelrefen.mcba.base.connection.IConnection;
import com.pelrefen.mcba.base.connection.JsonWebbConnection;

import java.util.ArrayList;
import java.util.List;

public class DataSubject implements Runnable{

    private IConnection connection = null;
    /**
     * Holds the last response fetched by run(); feedData() delivers whatever is here, so calling
     * it before run() passes null.
     */
    private Object response = null;
    private List<IDataConsumer> dataConsumers = new ArrayList<IDataConsumer>();

    public DataSubject(IConnection _connection) {
        connection = _connection;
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
    public void run() {
        // Locking on this object stops two threads running the same subject from interleaving the
        // fetch and the feed.
        synchronized (this) {
            try {
                System.out.println("getting response...");
                response = connection.getResponse();
                feedData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        JsonWebbConnection json = new JsonWebbConnection("http://localhost/sampleapp/MCBA-Wordpress/chatMessageTest.php");
        json.addParameter("sender_name", "user@mail.example");
        json.addParameter("recipient", "<RECIPIENT_PUSH_TOKEN>");
        json.addParameter("sender_photo_url", "http://localhost/somephoto.jpg");
        json.addParameter("sender_token", "<SENDER_PUSH_TOKEN>");
        json.addParameter("date", "Mar 19 2018 - 14:39");
        json.addParameter("type", "activity_chat");
        json.addParameter("message", "hello from TestSendMessage.java.");

        DataSubject dataSubject = new DataSubject(json);
        dataSubject.addConsumer(new DataConsumer());

        // The fetch runs on the new thread, so "main thread finished." can print before the
        // response arrives.
        Thread t1 = new Thread(dataSubject);
        t1.start();
        System.out.println("main thread finished.");
    }

}
