package com.torderio.android.chat;

import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same steps as ChatInfoListener, with two differences. A failed status or nonzero errorCode is
 * ignored without any message, and the topic is written to the DB before the current topic id is
 * saved.
 */
final class TopicInfoListener implements Response.Listener<JSONObject> {
    final ConversationFragment this$0;

    TopicInfoListener(ConversationFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.this$0.context, "get topic info success");
        Logger.log(this.this$0.context, response.toString());
        try {
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");
            if (status && errorCode == 0) {
                this.this$0.topic = JsonParser.parseTopic(response);
                this.this$0.myAliasId = this.this$0.topic.getAliasId();
                if (this.this$0.myAliasId != null) {
                    this.this$0.inputEditText.setHint(String.format(this.this$0.daoManager.getStringByKey("chatting_as", this.this$0.language), new Object[]{this.this$0.topic.getAliasName()}));
                } else {
                    this.this$0.inputEditText.setHint(String.format(this.this$0.daoManager.getStringByKey("write_a_message", this.this$0.language), new Object[]{this.this$0.topic.getAliasName()}));
                }
                this.this$0.topicReady = true;
                this.this$0.conversationManager.addTopicToDB(this.this$0.topic);
                this.this$0.settings.setActiveTopicId(this.this$0.topic.getTopicId());
                this.this$0.imageLoader.setImageUrl(this.this$0.topic.getImage(), RequestQueueHolder.getImageLoader());
                // loadTopicUsers gets the fragment's topicId field here, not the id of the topic just
                // parsed.
                this.this$0.loadTopicUsers(this.this$0.topicId);
                this.this$0.loadMessages(this.this$0.loadOffset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
