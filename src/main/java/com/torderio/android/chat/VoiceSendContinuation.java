package com.torderio.android.chat;

import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

/**
 * Runs after the voice upload task. It passes the task's result string and the voice message fixed
 * at construction to access$4800.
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
        ConversationFragment.access$4800(this.fragment, task.getResult(), this.voiceMessage);
        return null;
    }
}
