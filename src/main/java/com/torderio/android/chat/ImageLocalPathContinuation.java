/*
 * Bolts continuation that runs after a bitmap task. It attaches the resulting Bitmap and the uri's
 * resolved file path to the captured ImageMessage, stores the update through the conversation
 * manager and refreshes the list adapter.
 */
package com.torderio.android.chat;

import android.graphics.Bitmap;
import android.net.Uri;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.AppUtils;

final class ImageLocalPathContinuation implements Continuation<Bitmap, Object> {
    private final Capture<ImageMessage> imageCapture;
    private final Uri uri;
    final ConversationFragment fragment;

    ImageLocalPathContinuation(ConversationFragment conversationFragment, Capture<ImageMessage> img, Uri uri) {
        this.fragment = conversationFragment;
        this.imageCapture = img;
        this.uri = uri;
    }

    @Override
    public Object then(Task<Bitmap> task) throws Exception {
        Bitmap bitmap = task.getResult();
        ImageMessage image = this.imageCapture.get();
        image.setLocalBitmap(bitmap);
        image.setLocalPath(AppUtils.getRealPath(this.fragment.context, this.uri));
        // Setting the same object back keeps the capture current for later steps such as
        // ImageSendContinuation, which reads it only when the upload ends.
        this.imageCapture.set(image);
        this.fragment.conversationManager.updateImageMessage(image);
        // notifyDataSetChanged touches adapter views, so this continuation has to run on the UI
        // thread.
        this.fragment.adapter.notifyDataSetChanged();
        return null;
    }
}
