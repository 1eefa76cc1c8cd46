/*
 * Wraps a bitmap decode as a Callable so it can run as a task. call() hands the resolver and uri
 * stored at construction to the fragment's decodeBitmap and returns that Bitmap.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.concurrent.Callable;

final class BitmapDecodeCallable implements Callable<Bitmap> {
    private final ContentResolver resolver;
    private final Uri uri;
    final ConversationFragment fragment;

    BitmapDecodeCallable(ConversationFragment conversationFragment, ContentResolver resolver, Uri uri) {
        this.fragment = conversationFragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public Bitmap call() throws Exception {
        // Any exception from decodeBitmap propagates out of call() to whoever runs this task.
        return this.fragment.decodeBitmap(this.resolver, this.uri);
    }
}
