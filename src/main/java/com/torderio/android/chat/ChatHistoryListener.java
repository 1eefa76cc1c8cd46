package com.torderio.android.chat;

import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Success callback for the chat history request; the whole response is always passed on to
 * handleSendResponse.
 */
final class ChatHistoryListener implements Response.Listener<JSONObject> {
    final ConversationFragment this$0;

    ChatHistoryListener(ConversationFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(this.this$0.context, "get chat history success");
        Logger.log(this.this$0.context, response.toString());
        // The load-more progress row is hidden only while loadingMore is set. A first load leaves
        // it as it is.
        if (this.this$0.loadingMore) {
            this.this$0.loadMoreProgress.setVisibility(8);
        }
        this.this$0.handleSendResponse(response, false);
    }
}
