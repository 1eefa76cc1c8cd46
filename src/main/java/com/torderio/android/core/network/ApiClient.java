package com.torderio.android.core.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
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

    /** Records that the player did something, such as "search_clan"; nobody waits for the answer. */
    public void trackEvent(String name) {
        post("", "/track/event", json("name", name), null, null);
    }
}
