/*
 * Sends a chat message by copying a ConversationItem's fields into request parameters and running
 * the inherited SendMessage work on a new thread. Both the log endpoint (built from the push URL)
 * and the mcba id come from the shared Settings instance, not from the item.
 */
package com.pelrefen.mcba.base.chat;

import com.pelrefen.mcba.base.Settings;
import com.pelrefen.mcba.base.messages.SendMessage;
import com.pelrefen.mcba.base.messages.WriteLog;

public class SendChatMessage extends SendMessage implements ISendChatMessage {

    Settings settings = Settings.getInstance();
    private String logUrl = settings.getPushUrl() + "catchLog.php";
    private WriteLog writeLog = new WriteLog(logUrl);

    SendChatMessage(String pushToUrl) {
        super(pushToUrl);
    }

    private void print(String message) {
        writeLog.log(message, "{java} SendChatMessage");
    }

    public void send(ConversationItem conversationItem) {
        addParameter("sender_name", conversationItem.getName());
        addParameter("recipient", conversationItem.getRecipientToken());
        addParameter("sender_photo_url", conversationItem.getSenderPhotoUrl());
        addParameter("sender_token", conversationItem.getSenderToken());
        // The date must be non-null, or toString() throws here before the remaining parameters are
        // added and before any thread starts.
        addParameter("date", conversationItem.getDate().toString());
        addParameter("type", "activity_chat");
        addParameter("conversation_id", conversationItem.getConversationId());
        addParameter("message", conversationItem.getMessage());
        addParameter("mcba_id", "" + settings.getMcbaId());
        // Thread(this) needs SendMessage to be Runnable, and send returns as soon as the thread
        // starts, without waiting for the request to finish.
        Thread sendThread = new Thread(this);
        print("starting sendThread...");
        sendThread.start();
    }
}
