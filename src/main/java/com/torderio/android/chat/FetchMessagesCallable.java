package com.torderio.android.chat;

import com.torderio.android.chat.item.ChatItem;

import java.util.concurrent.Callable;

/** Marks the message that the broker confirmed sent (status 0), in the database and in the list. */
final class FetchMessagesCallable implements Callable<Void> {
    private final String messageId;
    final ConversationFragment fragment;

    FetchMessagesCallable(ConversationFragment conversationFragment, String messageId) {
        this.fragment = conversationFragment;
        this.messageId = messageId;
    }

    @Override
    public Void call() throws Exception {
        this.fragment.conversationManager.updateMessage(this.messageId, 0);
        for (ChatItem item : this.fragment.items.toArray(new ChatItem[0])) {
            if (this.messageId != null && this.messageId.equals(item.getMessage().getMessageId())) {
                item.getMessage().setStatus(0);
            }
        }
        return null;
    }
}
