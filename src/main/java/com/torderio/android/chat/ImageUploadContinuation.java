package com.torderio.android.chat;

import android.net.Uri;

import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.AppUtils;

/**
 * Ignores the previous task's result. When it runs, it resolves the uri to a real path, reads the
 * token and topic id, and chains uploadImageTask.
 */
final class ImageUploadContinuation implements Continuation {
    private final Uri imageUri;
    final ConversationFragment fragment;

    ImageUploadContinuation(ConversationFragment conversationFragment, Uri img) {
        this.fragment = conversationFragment;
        this.imageUri = img;
    }

    @Override
    public Task<String> then(Task task) throws Exception {
        return this.fragment.uploadImageTask(AppUtils.getRealPath(this.fragment.context, this.imageUri), "image", this.fragment.settings.getAccessToken(), this.fragment.topic.getTopicId());
    }
}
