package com.torderio.android.chat;

import bolts.Continuation;
import bolts.Task;

/** Shows the list again once the failed messages are marked. */
final class BroadcastContinuation implements Continuation<Void, Void> {
    final ConversationFragment fragment;

    BroadcastContinuation(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    @Override
    public Void then(Task<Void> task) throws Exception {
        this.fragment.adapter.notifyDataSetChanged();
        return null;
    }
}
