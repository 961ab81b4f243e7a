/*
 * Minimal adapter contract that lets background tasks trigger a view refresh.
 */
package com.pelrefen.mcba.base.data;

public interface McbaChatAdapter {
    void notifyDataSetChanged();
}
