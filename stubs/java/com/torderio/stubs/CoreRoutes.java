/* Stand-in server (see StubServer): sign-in, tracking, languages, subscriptions, scores, logout, user info, friends. */
package com.torderio.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

class CoreRoutes {
    private static final int FRIENDS_PER_PAGE = 10;

    static void register(StubServer server) {
        JSONObject data = server.data;
        server.route("POST /auth/token", request -> {
            if (request.json().optString("access_token").isEmpty()) {
                return StubServer.refused(401, "Invalid access token");
            }
            JSONObject user = user(data, data.getString("player"));
            String token = server.issueToken(user.getString("userId"));
            JSONObject subscription = new JSONObject().put("host", StubServer.HOST).put("port", server.brokerPort())
                    .put("encrypt", "").put("clientId", token).put("publicKey", "");
            return StubServer.ok(new JSONObject().put("torderio", new JSONObject().put("access_token", token)
                    .put("userId", user.getString("userId")).put("expires_in", "3600").put("fullname", user.getString("fullname"))
                    .put("avatar", user.optString("avatar")).put("subscription", subscription)));
        });
        server.route("POST /track", request -> {
            JSONArray languages = new JSONArray();
            for (int i = 0; i < data.getJSONArray("languages").length(); i++) {
                JSONObject language = data.getJSONArray("languages").getJSONObject(i);
                languages.put(new JSONObject().put("code", language.getString("code")).put("name", language.getString("name"))
                        .put("downloadUrl", server.baseUrl() + "/languages/" + language.getString("code")));
            }
            JSONObject game = data.getJSONObject("game");
            return StubServer.ok(new JSONObject().put("languages", languages).put("gaId", game.getString("gaId")).put("gameId", game.getString("gameId")));
        });
        server.route("GET /languages/*", request -> {
            JSONObject language = StubServer.find(data.getJSONArray("languages"), "code", request.path.substring("/languages/".length()));
            return language == null ? StubServer.refused(404, "No such language") : language.getJSONObject("strings");
        });
        signedIn(server, "GET /subscriptions", request -> {
            JSONArray topics = new JSONArray();
            for (int i = 0; i < data.getJSONArray("subscriptions").length(); i++) {
                topics.put(new JSONObject().put("topicName", data.getJSONArray("subscriptions").getString(i).replace("{userId}", request.userId)));
            }
            return StubServer.ok(new JSONObject().put("topics", topics));
        });
        signedIn(server, "POST /scores", request -> {
            JSONObject body = request.json();
            data.getJSONArray("scores").put(new JSONObject().put("leaderboardId", body.getString("leaderboard_id"))
                    .put("userId", request.userId).put("score", body.getDouble("score")).put("timestamp", body.getLong("timestamp")));
            return StubServer.ok(new JSONObject());
        });
        signedIn(server, "POST /logout", request -> {
            server.revokeToken(request.query("access_token", ""));
            return StubServer.ok(new JSONObject());
        });
        signedIn(server, "GET /user/info", request -> StubServer.ok(user(data, request.userId)));
        signedIn(server, "GET /friends", request -> {
            JSONArray friends = new JSONArray();
            JSONArray ids = user(data, request.userId).getJSONArray("friends");
            for (int i = 0; i < ids.length(); i++) {
                friends.put(user(data, ids.getString(i)));
            }
            int page = Integer.parseInt(request.query("page", "1"));
            JSONObject result = StubServer.page(friends, String.valueOf((page - 1) * FRIENDS_PER_PAGE), FRIENDS_PER_PAGE, "friends");
            return StubServer.ok(result.put("page", page).put("total", friends.length()));
        });
    }

    /** A route that refuses requests without a valid access token. */
    static void signedIn(StubServer server, String route, StubServer.Handler handler) {
        server.route(route, request -> request.userId == null ? StubServer.refused(401, "Access token is invalid") : handler.handle(request));
    }

    static JSONObject user(JSONObject data, String userId) throws org.json.JSONException {
        return StubServer.find(data.getJSONArray("users"), "userId", userId);
    }
}
