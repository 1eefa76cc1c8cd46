/*
 * Bolts continuation that adds a chat item to the message list unless the previous task reports it
 * is already there. When saveToDb is set, it also stores the item's message under the current
 * topic.
 */
package com.torderio.android.chat;

import android.util.Log;

import com.torderio.android.chat.item.ChatItem;
import bolts.Continuation;
import bolts.Task;

final class MessageAddContinuation implements Continuation<Boolean, Void> {
    private final ChatItem item;
    private final boolean saveToDb;
    final ConversationFragment fragment;

    MessageAddContinuation(ConversationFragment conversationFragment, ChatItem msg, boolean to_db) {
        this.fragment = conversationFragment;
        this.item = msg;
        this.saveToDb = to_db;
    }

    // The task result tells whether the item is already shown in the list
    @Override
    public Void then(Task<Boolean> isAdded) throws Exception {
        if (isAdded.getResult()) {
            Log.d(ConversationFragment.TAG, "Message already added");
        } else {
            // The item is added to the view before the optional save, so it stays visible even if
            // the database write throws.
            this.fragment.messageListView.addItem(this.item);
            if (this.saveToDb) {
                // topic is read when this runs, so it must be non-null at that point.
                this.fragment.conversationManager.addMessageToDB(this.item.getMessage(), 1, this.fragment.topic.getTopicId());
            }
        }
        return null;
    }
}
