/*
 * Volley success listener for a topic's member list. The cache is keyed by the topicId given at
 * construction rather than the fragment's current topic, so a reply that arrives after a topic
 * switch is still saved under the topic it was requested for.
 */
package com.torderio.android.chat;

import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Stores the parsed user list on the fragment and in the cache, then calls applyTopicUsers.
 */
final class TopicUserListListener implements Response.Listener<JSONObject> {
    private final String topicId;
    final ConversationFragment fragment;

    TopicUserListListener(ConversationFragment conversationFragment, String topicId) {
        this.fragment = conversationFragment;
        this.topicId = topicId;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.fragment.context, "get list user chat success");
        Logger.log(response.toString());
        this.fragment.topicUsers = JsonParser.parseTopicUsers(response);
        this.fragment.conversationManager.saveTopicUserList(this.topicId, this.fragment.topicUsers);
        this.fragment.applyTopicUsers();
    }
}
