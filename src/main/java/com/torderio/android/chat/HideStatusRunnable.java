package com.torderio.android.chat;

import android.view.View;

/** Hides the connection status header, a few seconds after it was shown. */
final class HideStatusRunnable implements Runnable {
    final ConversationFragment fragment;

    HideStatusRunnable(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    @Override
    public void run() {
        this.fragment.headerContainer.setVisibility(View.GONE);
    }
}
