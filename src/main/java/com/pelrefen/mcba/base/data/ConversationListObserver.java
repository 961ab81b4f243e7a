/*
 * Overrides the whole-set and inserted-range callbacks of RecyclerView's adapter data observer,
 * holding a ConversationArrayAdapter passed in at construction.
 */
package com.pelrefen.mcba.base.data;

import android.support.v7.widget.RecyclerView;

import com.pelrefen.mcba.base.chat.ConversationArrayAdapter;

public class ConversationListObserver extends RecyclerView.AdapterDataObserver {
    ConversationArrayAdapter conversationArrayAdapter = null;

    public ConversationListObserver(ConversationArrayAdapter _conversationArrayAdapter) {
        conversationArrayAdapter = _conversationArrayAdapter;
    }

    @Override
    public void onChanged() {

    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {

    }
}
