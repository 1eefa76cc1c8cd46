package com.torderio.android.chat;

import com.torderio.android.chat.item.ChatItem;

import java.util.concurrent.Callable;

/**
 * A publish to this topic's path failed: the topic's messages still sending (status 1) are marked
 * failed (status 2), in the database and in the list.
 */
final class BroadcastCallable implements Callable<Void> {
    private final String pathPub;
    final ConversationFragment fragment;

    BroadcastCallable(ConversationFragment conversationFragment, String pathPub) {
        this.fragment = conversationFragment;
        this.pathPub = pathPub;
    }

    @Override
    public Void call() throws Exception {
        if (!this.fragment.topic.getPathPub().equals(this.pathPub)) {
            return null;
        }
        this.fragment.conversationManager.failSendingMessages(this.fragment.topic.getTopicId());
        for (ChatItem item : this.fragment.items.toArray(new ChatItem[0])) {
            if (item.getMessage().getStatus() == 1) {
                item.getMessage().setStatus(2);
            }
        }
        return null;
    }
}
