package com.torderio.android.chat;

import com.torderio.android.chat.model.VoiceMessage;
import bolts.Continuation;
import bolts.Task;

/**
 * Runs after the voice upload task. It passes the task's result string and the voice message fixed
 * at construction to handleVoiceUploadResponse.
 */
final class VoiceSendContinuation implements Continuation<String, Void> {
    private final VoiceMessage voiceMessage;
    final ConversationFragment fragment;

    VoiceSendContinuation(ConversationFragment conversationFragment, VoiceMessage voice) {
        this.fragment = conversationFragment;
        this.voiceMessage = voice;
    }

    @Override
    public Void then(Task<String> task) throws Exception {
        this.fragment.handleVoiceUploadResponse(task.getResult(), this.voiceMessage);
        return null;
    }
}
