/*
 * Wraps an image bounds read as a Callable. call() returns the BitmapFactory.Options that the
 * static ConversationFragment.decodeBounds produces for the resolver and uri stored at
 * construction.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.concurrent.Callable;

final class BitmapOptionsCallable implements Callable<BitmapFactory.Options> {
    private final ContentResolver resolver;
    private final Uri uri;
    final ConversationFragment fragment;

    BitmapOptionsCallable(ConversationFragment conversationFragment, ContentResolver resolver, Uri uri) {
        this.fragment = conversationFragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public BitmapFactory.Options call() throws Exception {
        // This is a static call, so the result depends only on resolver and uri and reads no
        // fragment state.
        return ConversationFragment.decodeBounds(this.resolver, this.uri);
    }
}
