package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

/**
 * Ignores the previous task's result and chains the Task<Bitmap> that access$5100 returns for the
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
        return ConversationFragment.access$5100(this.fragment, this.resolver, this.uri);
    }
}
