/*
 * Runs an upload of the file at path as a Callable and returns UploadHelper.upload's String
 * result. All arguments are captured at construction, so later changes to the fragment's token or
 * topic do not affect this upload.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.upload.UploadHelper;

import java.util.concurrent.Callable;

final class FileUploadCallable implements Callable<String> {
    private final String path;
    private final String type;
    private final String token;
    private final String topicId;
    final ConversationFragment fragment;

    FileUploadCallable(ConversationFragment conversationFragment, String path, String type, String token, String topicId) {
        this.fragment = conversationFragment;
        this.path = path;
        this.type = type;
        this.token = token;
        this.topicId = topicId;
    }

    @Override
    public String call() throws Exception {
        return UploadHelper.upload(this.path, this.type, this.token, this.topicId);
    }
}
