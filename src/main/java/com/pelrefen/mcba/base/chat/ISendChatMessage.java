/*
 * Contract for dispatching one ConversationItem as a chat message.
 */
package com.pelrefen.mcba.base.chat;

public interface ISendChatMessage {
    void send(ConversationItem chatMessage);
}
