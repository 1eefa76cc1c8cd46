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
    final ConversationFragment this$0;

    ChatInfoListener(ConversationFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.this$0.context, "get chat info success");
        Logger.log(this.this$0.context, response.toString());
        try {
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");
            // Both a true status and an errorCode of 0 are needed. Otherwise only the server's
            // message is shown briefly, and the fragment state stays as it was.
            if (!status || errorCode != 0) {
                Toast.makeText(this.this$0.context, response.getString("message"), 0).show();
                return;
            }
            this.this$0.topic = JsonParser.parseTopic(response);
            this.this$0.myAliasId = this.this$0.topic.getAliasId();
            // The hint key depends on whether the parsed topic has an alias id. Both format
            // strings receive the alias name as their argument.
            if (this.this$0.myAliasId != null) {
                this.this$0.inputEditText.setHint(String.format(this.this$0.daoManager.getStringByKey("chatting_as", this.this$0.language), new Object[]{this.this$0.topic.getAliasName()}));
            } else {
                this.this$0.inputEditText.setHint(String.format(this.this$0.daoManager.getStringByKey("write_a_message", this.this$0.language), new Object[]{this.this$0.topic.getAliasName()}));
            }
            this.this$0.topicReady = true;
            this.this$0.imageLoader.setImageUrl(this.this$0.topic.getImage(), RequestQueueHolder.getImageLoader());
            this.this$0.settings.setActiveTopicId(this.this$0.topic.getTopicId());
            this.this$0.conversationManager.addTopicToDB(this.this$0.topic);
            this.this$0.loadTopicUsers(this.this$0.topic.getTopicId());
            this.this$0.loadMessages(this.this$0.loadOffset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
