package com.torderio.android.chat;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

/**
 * Reads the captured ImageMessage only when the upload finishes. Changes made to the capture
 * earlier in the chain are therefore included in the call to access$1700.
 */
final class ImageSendContinuation implements Continuation<String, Void> {
    private final Capture imageCapture;
    final ConversationFragment fragment;

    ImageSendContinuation(ConversationFragment conversationFragment, Capture img) {
        this.fragment = conversationFragment;
        this.imageCapture = img;
    }

    @Override
    public Void then(Task<String> task) throws Exception {
        ConversationFragment.access$1700(this.fragment, task.getResult(), (ImageMessage) this.imageCapture.get());
        return null;
    }
}
