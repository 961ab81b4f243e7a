/*
 * Holds the data for one conversation or chat message. The conversation list adapter reads the
 * name, conversation id, recipient token and admin unread count, while SendChatMessage reads the
 * name, tokens, photo URL, date, conversation id and message. Extending GenericArrayListItem lets
 * these items sit in a list of that base type, and callers cast them back to ConversationItem.
 */
package com.pelrefen.mcba.base.chat;

public class ConversationItem extends GenericArrayListItem {
    private String name;
    private String senderPhotoUrl;
    /**
     * Stays null until setRecipientToken is called; neither constructor sets it.
     */
    private String recipientToken = null;
    private String conversationId;
    private String senderToken;
    private String message;
    private String date;
    private String senderId = "";
    /**
     * SendChatMessage takes the mcba id from Settings, so this value is not what gets sent.
     */
    private String mcba_id = "";
    /**
     * Unread counts default to zero; the adapter shows the admin count in each row.
     */
    private int admin_unread_messages = 0;
    private int user_unread_messages = 0;

    public ConversationItem() {
    }
    /**
     * Sets only the listing fields, so senderToken, message and date stay null and must be set
     * through setters before sending, because SendChatMessage calls toString() on the date.
     */
    public ConversationItem(String name, String senderPhotoUrl, String conversationId,
                            int admin_unread_messages, int user_unread_messages, String senderId) {
        this.senderPhotoUrl = senderPhotoUrl;
        this.name = name;
        this.conversationId = conversationId;
        this.admin_unread_messages = admin_unread_messages;
        this.user_unread_messages = user_unread_messages;
        setSenderId(senderId);
    }

    public String getSenderPhotoUrl() {
        return senderPhotoUrl;
    }

    public void setSenderPhotoUrl(String senderPhotoUrl) {
        this.senderPhotoUrl = senderPhotoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
    public String getConversationId() { return conversationId; }
    public String getMessage() { return message; }
    public String getRecipientToken() {
        return recipientToken;
    }
    public void setRecipientToken(String recipientToken) {
        this.recipientToken = recipientToken;
    }

    public String getSenderToken() {
        return senderToken;
    }

    public void setSenderToken(String senderToken) {
        this.senderToken = senderToken;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) { this.date = date; }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAdmin_unread_messages() {
        return admin_unread_messages;
    }

    public void setAdmin_unread_messages(int admin_unread_messages) {
        this.admin_unread_messages = admin_unread_messages;
    }

    public int getUser_unread_messages() {
        return user_unread_messages;
    }

    public void setUser_unread_messages(int user_unread_messages) {
        this.user_unread_messages = user_unread_messages;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getMcba_id() {
        return mcba_id;
    }

    public void setMcba_id(String mcba_id) {
        this.mcba_id = mcba_id;
    }
}
