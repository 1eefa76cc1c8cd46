/*
 * Volley success listener for the topic info request. A reply with status true and errorCode 0
 * replaces the fragment's topic and alias, sets the input hint, marks the topic ready, stores it,
 * makes it active, loads its image and starts the user and message loads. Any other reply is
 * ignored with no message to the user, and a JSONException is only printed, leaving earlier steps
 * applied.
 */
package com.torderio.android.chat;

import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicInfoListener implements Response.Listener<JSONObject> {
    final ConversationFragment fragment;

    TopicInfoListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.fragment.context, "get topic info success");
        Logger.log(this.fragment.context, response.toString());
        try {
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");
            // For example, status true with errorCode 3 skips the whole block, whereas
            // ChatInfoListener shows a toast in that case.
            if (status && errorCode == 0) {
                this.fragment.topic = JsonParser.parseTopic(response);
                this.fragment.myAliasId = this.fragment.topic.getAliasId();
                // A non-null aliasId gives the chatting_as hint and a null one gives
                // write_a_message, each formatted with the alias name.
                if (this.fragment.myAliasId != null) {
                    this.fragment.inputEditText.setHint(String.format(this.fragment.daoManager.getStringByKey("chatting_as", this.fragment.language), this.fragment.topic.getAliasName()));
                } else {
                    this.fragment.inputEditText.setHint(String.format(this.fragment.daoManager.getStringByKey("write_a_message", this.fragment.language), this.fragment.topic.getAliasName()));
                }
                // Set before the follow-up loads; MqttEventReceiver drops arriving messages until
                // this flag is true.
                this.fragment.topicReady = true;
                this.fragment.conversationManager.addTopicToDB(this.fragment.topic);
                this.fragment.settings.setActiveTopicId(this.fragment.topic.getTopicId());
                this.fragment.imageLoader.setImageUrl(this.fragment.topic.getImage(), RequestQueueHolder.getImageLoader());
                // loadTopicUsers gets the fragment's topicId field here, not the id of the topic just
                // parsed.
                this.fragment.loadTopicUsers(this.fragment.topicId);
                // loadOffset is read from the fragment at this moment, so it is the offset current
                // when the reply arrives.
                this.fragment.loadMessages(this.fragment.loadOffset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
