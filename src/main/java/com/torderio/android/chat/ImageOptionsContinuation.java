package com.torderio.android.chat;

import android.graphics.BitmapFactory;

import com.torderio.android.chat.model.ImageMessage;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

/**
 * Creates the image message (and its row) from the image's bounds and keeps it in the capture
 * for the later steps of the send.
 */
final class ImageOptionsContinuation implements Continuation<BitmapFactory.Options, Void> {
    private final Capture<ImageMessage> imageCapture;
    final ConversationFragment fragment;

    ImageOptionsContinuation(ConversationFragment conversationFragment, Capture<ImageMessage> img) {
        this.fragment = conversationFragment;
        this.imageCapture = img;
    }

    @Override
    public Void then(Task<BitmapFactory.Options> task) throws Exception {
        this.imageCapture.set(this.fragment.createImageMessage(task.getResult()));
        return null;
    }
}
