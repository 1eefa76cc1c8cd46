/*
 * Loads one page of cached chat history for the fragment's current topic as a Callable, starting
 * at the offset fixed at construction.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.Message;

import java.util.List;
import java.util.concurrent.Callable;

final class ChatHistoryCallable implements Callable<List<Message>> {
    private final int loadOffset;
    final ConversationFragment fragment;

    ChatHistoryCallable(ConversationFragment conversationFragment, int loadOffset) {
        this.fragment = conversationFragment;
        this.loadOffset = loadOffset;
    }

    @Override
    public List<Message> call() throws Exception {
        // topic is read when call() runs, not at construction, so it must be non-null by then.
        return this.fragment.conversationManager.getCachedChatHistory(this.fragment.topic.getTopicId(), this.loadOffset);
    }
}
