/*
 * Contract for chat items that expose a readable and writable name.
 */
package com.pelrefen.mcba.base.chat;

public interface IMcbaChatItem {
    String getName();
    void setName(String name);

}
