/*
 * Volley success listener for the chat history request. It logs the raw response and hides the
 * load-more spinner during a load-more, then hands the response on with false as the second
 * argument.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Success callback for the chat history request; the whole response is always passed on to
 * handleSendResponse.
 */
final class ChatHistoryListener implements Response.Listener<JSONObject> {
    final ConversationFragment fragment;

    ChatHistoryListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.fragment.context, "get chat history success");
        Logger.log(this.fragment.context, response.toString());
        if (this.fragment.loadingMore) {
            // The spinner is hidden only while loadingMore is true, and loadingMore itself is left
            // unchanged here.
            this.fragment.loadMoreProgress.setVisibility(View.GONE);
        }
        this.fragment.handleSendResponse(response, false);
    }
}
