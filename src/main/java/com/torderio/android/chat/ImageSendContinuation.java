package com.torderio.android.chat;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

/**
 * Reads the captured ImageMessage only when the upload finishes. Changes made to the capture
 * earlier in the chain are therefore included in the call to handleImageUploadResponse.
 */
final class ImageSendContinuation implements Continuation<String, Void> {
    private final Capture<ImageMessage> imageCapture;
    final ConversationFragment fragment;

    ImageSendContinuation(ConversationFragment conversationFragment, Capture<ImageMessage> img) {
        this.fragment = conversationFragment;
        this.imageCapture = img;
    }

    @Override
    public Void then(Task<String> task) throws Exception {
        this.fragment.handleImageUploadResponse(task.getResult(), this.imageCapture.get());
        return null;
    }
}
