/*
 * Volley success listener for the chat info request. Only a reply with status true and errorCode 0
 * changes the fragment; any other reply just shows the server's message as a short toast. A
 * JSONException stops the handler at the failing step and is only printed, so steps already done
 * stay applied.
 */
package com.torderio.android.chat;

import android.widget.Toast;

import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the chat info response. It replaces topic and myAliasId, sets the input hint, saves and
 * caches the topic, then calls loadTopicUsers and loadMessages for it.
 */
final class ChatInfoListener implements Response.Listener<JSONObject> {
    final ConversationFragment fragment;

    ChatInfoListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.fragment.context, "get chat info success");
        Logger.log(this.fragment.context, response.toString());
        try {
            // getBoolean and getInt throw JSONException when the key is missing, which skips
            // everything below.
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");
            // Both checks must pass; for example, status true with errorCode 5 still shows the
            // toast and returns.
            if (!status || errorCode != 0) {
                Toast.makeText(this.fragment.context, response.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            this.fragment.topic = JsonParser.parseTopic(response);
            // A null aliasId selects the write_a_message hint instead of chatting_as, and both
            // hints are formatted with the alias name.
            this.fragment.myAliasId = this.fragment.topic.getAliasId();
            if (this.fragment.myAliasId != null) {
                this.fragment.inputEditText.setHint(String.format(this.fragment.daoManager.getStringByKey("chatting_as", this.fragment.language), this.fragment.topic.getAliasName()));
            } else {
                this.fragment.inputEditText.setHint(String.format(this.fragment.daoManager.getStringByKey("write_a_message", this.fragment.language), this.fragment.topic.getAliasName()));
            }
            // This is set before the follow-up loads, and from here on MqttEventReceiver accepts
            // arriving messages, because it drops them while topicReady is false.
            this.fragment.topicReady = true;
            this.fragment.imageLoader.setImageUrl(this.fragment.topic.getImage(), RequestQueueHolder.getImageLoader());
            this.fragment.settings.setActiveTopicId(this.fragment.topic.getTopicId());
            this.fragment.conversationManager.addTopicToDB(this.fragment.topic);
            // This passes the id of the topic just parsed, whereas TopicInfoListener passes the
            // fragment's topicId field.
            this.fragment.loadTopicUsers(this.fragment.topic.getTopicId());
            this.fragment.loadMessages(this.fragment.loadOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
