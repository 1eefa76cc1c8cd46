package com.torderio.android.chat;

import com.torderio.android.chat.upload.UploadHelper;

import java.util.concurrent.Callable;

/**
 * Reads voiceFilePath, the access token and the topic when it runs, not when it is built.
 */
final class VoiceUploadCallable implements Callable<String> {
    final ConversationFragment this$0;

    VoiceUploadCallable(ConversationFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public String call() throws Exception {
        return UploadHelper.upload(this.this$0.voiceFilePath, "voice", this.this$0.settings.getAccessToken(), this.this$0.topic.getTopicId());
    }
}
