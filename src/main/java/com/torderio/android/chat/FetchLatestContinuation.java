package com.torderio.android.chat;

import bolts.Continuation;
import bolts.Task;

/** Shows the list again once a sent message is marked. */
final class FetchLatestContinuation implements Continuation<Void, Void> {
    final ConversationFragment fragment;

    FetchLatestContinuation(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    @Override
    public Void then(Task<Void> task) throws Exception {
        this.fragment.adapter.notifyDataSetChanged();
        return null;
    }
}
