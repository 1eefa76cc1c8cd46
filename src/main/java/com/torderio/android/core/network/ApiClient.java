package com.torderio.android.core.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the game social server: one request per method, JSON in and out, the listeners
 * passed through. Every request carries the signed-in player's access token.
 */
public class ApiClient {
    /** The server's base URL, such as "https://host:port"; the host sets it before initTordeRioSDK. */
    public static String baseUrl = "";
    private static ApiClient instance;
    private Context context;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public ApiClient init(Context context) {
        this.context = context.getApplicationContext();
        RequestQueueHolder.getInstance().init(this.context);
        return this;
    }

    public void getTorderioAccessToken(String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("", "/auth/token", json("access_token", accessToken), listener, errorListener);
    }

    public void trackClient(String tag, String clientId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "/track", json("client_id", clientId, "package", context.getPackageName()), listener, errorListener);
    }

    public void getSubscriptions(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/subscriptions"), listener, errorListener);
    }

    public void submitScore(String tag, String leaderboardId, float score, long timestamp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "/scores", json("leaderboard_id", leaderboardId, "score", score, "timestamp", timestamp), listener, errorListener);
    }

    public void logout(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "/logout", new JSONObject(), listener, errorListener);
    }

    public void getUserInfo(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/user/info"), listener, errorListener);
    }

    public void getFriendList(int page, String gameId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("", url("/friends", "page", page, "game_id", gameId), listener, errorListener);
    }

    /** The URL of a path with the access token and the given name-value pairs as its query. */
    String url(String path, Object... params) {
        Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon()
                .appendQueryParameter("access_token", Session.getInstance().getAccessToken());
        for (int i = 0; i < params.length; i += 2) {
            builder.appendQueryParameter(String.valueOf(params[i]), String.valueOf(params[i + 1]));
        }
        return builder.build().toString();
    }

    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    void get(String tag, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(tag, new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, listener, errorListener));
    }

    void post(String tag, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(tag, new JsonObjectRequest(Request.Method.POST, url(path), body, listener, errorListener));
    }

    private void add(String tag, Request<?> request) {
        request.setTag(tag);
        RequestQueueHolder.getInstance().add(request);
    }

    public void getLeaderboards(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/leaderboards"), listener, errorListener);
    }

    /** One page of a board's players; period such as "month", order "desc" or "asc", cursor "" for the first page. */
    public void getPlayersBoard(String tag, String leaderboardId, String period, String order, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/leaderboards/" + Uri.encode(leaderboardId) + "/players", "period", period, "order", order, "cursor", cursor), listener, errorListener);
    }

    /** One page of a board among the player and their friends; as getPlayersBoard. */
    public void getFriendsBoard(String tag, String leaderboardId, String period, String order, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/leaderboards/" + Uri.encode(leaderboardId) + "/friends", "period", period, "order", order, "cursor", cursor), listener, errorListener);
    }

    public void trackScreen(String screen) {
        post("", "/track/screen", json("screen", screen), trackListener, trackErrorListener);
    }

    public void trackEvent(String event) {
        post("", "/track/event", json("event", event), trackListener, trackErrorListener);
    }

    private final Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.log(response.toString());
        }
    };
    private final Response.ErrorListener trackErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.log("Track request error: " + error);
        }
    };

    /** A chat topic by its id (a clan's id for its chat). */
    public void getChat(String tag, String topicId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/topic", "topic_id", topicId), listener, errorListener);
    }

    /** The topic of the player's chat with a user. */
    public void getUserChat(String tag, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/user", "user_id", userId), listener, errorListener);
    }

    /** The topic of the player's chat with an alias. */
    public void getAliasChat(String tag, String aliasId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/alias", "alias_id", aliasId), listener, errorListener);
    }

    public void getChatUsers(String tag, String topicId, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/users", "topic_id", topicId, "cursor", cursor), listener, errorListener);
    }

    /** A page of a topic's messages, oldest first: the newest ones, or those before or after a message id. */
    public void getChatHistory(String tag, String topicId, String requestId, String beforeMessageId, String afterMessageId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/history", "topic_id", topicId, "request_id", requestId, "before", beforeMessageId, "after", afterMessageId), listener, errorListener);
    }

    /** Clans and players come a page of this many at a time; a shorter page is the last. */
    static final int CHAT_PAGE_SIZE = 10;

    /** One page of clans after the cursor ("" for the first page). */
    public void fetchClans(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/clans", "count", CHAT_PAGE_SIZE, "cursor", cursor), listener, errorListener);
    }

    public void searchClans(String tag, String name, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/clans/search", "name", name), listener, errorListener);
    }

    /** One page of players after the cursor ("" for the first page). */
    public void getChatPlayers(String tag, String cursor, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/players", "count", CHAT_PAGE_SIZE, "cursor", cursor), listener, errorListener);
    }

    public void searchChatPlayers(String tag, String name, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get(tag, url("/chat/players/search", "name", name), listener, errorListener);
    }
}
