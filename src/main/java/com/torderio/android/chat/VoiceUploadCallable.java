/*
 * Uploads the fragment's recorded voice file as a Callable. Unlike FileUploadCallable, it reads
 * the path, token and topic id from the fragment when call() runs.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.upload.UploadHelper;

import java.util.concurrent.Callable;

final class VoiceUploadCallable implements Callable<String> {
    final ConversationFragment fragment;

    VoiceUploadCallable(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public String call() throws Exception {
        return UploadHelper.upload(this.fragment.voiceFilePath, "voice", this.fragment.settings.getAccessToken(), this.fragment.topic.getTopicId());
    }
}
