package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import bolts.Continuation;
import bolts.Task;

/**
 * Ignores the previous task's result and chains the Task<Bitmap> that loadBitmapTask returns for the
 * stored resolver and uri.
 */
final class ImageLoadContinuation implements Continuation {
    private final ContentResolver resolver;
    private final Uri uri;
    final ConversationFragment fragment;

    ImageLoadContinuation(ConversationFragment conversationFragment, ContentResolver resolver, Uri uri) {
        this.fragment = conversationFragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public Task<Bitmap> then(Task task) throws Exception {
        return this.fragment.loadBitmapTask(this.resolver, this.uri);
    }
}
