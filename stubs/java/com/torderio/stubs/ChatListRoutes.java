/* Stand-in server (see StubServer): the chat screen's clan and player lists, paged and searched by name. */
package com.torderio.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

class ChatListRoutes {

    static void register(StubServer server) {
        JSONObject data = server.data;
        CoreRoutes.signedIn(server, "GET /chat/clans", request -> StubServer.ok(StubServer.page(clans(data, request.userId, ""),
                request.query("cursor", ""), Integer.parseInt(request.query("count", "10")), "clans")));
        CoreRoutes.signedIn(server, "GET /chat/clans/search", request ->
                StubServer.ok(new JSONObject().put("results", clans(data, request.userId, request.query("name", "")))));
        CoreRoutes.signedIn(server, "GET /chat/players", request -> StubServer.ok(StubServer.page(players(data, request.userId, ""),
                request.query("cursor", ""), Integer.parseInt(request.query("count", "10")), "players")));
        CoreRoutes.signedIn(server, "GET /chat/players/search", request ->
                StubServer.ok(new JSONObject().put("players", players(data, request.userId, request.query("name", "")))));
    }

    /** The clans whose name holds the text, each with the user's memberStatus ("joined" or "") in place of its members. */
    static JSONArray clans(JSONObject data, String userId, String text) throws org.json.JSONException {
        JSONArray result = new JSONArray();
        JSONArray clans = data.getJSONArray("clans");
        for (int i = 0; i < clans.length(); i++) {
            JSONObject clan = new JSONObject(clans.getJSONObject(i).toString());
            JSONArray members = (JSONArray) clan.remove("members");
            boolean joined = false;
            for (int j = 0; j < members.length(); j++) {
                joined |= members.getString(j).equals(userId);
            }
            if (matches(clan.getString("name"), text)) {
                result.put(clan.put("memberStatus", joined ? "joined" : ""));
            }
        }
        return result;
    }

    /** The players other than the user whose full name holds the text. */
    static JSONArray players(JSONObject data, String userId, String text) throws org.json.JSONException {
        JSONArray result = new JSONArray();
        JSONArray players = data.getJSONArray("chatPlayers");
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            if (!player.getString("userId").equals(userId) && matches(player.getString("fullname"), text)) {
                result.put(player);
            }
        }
        return result;
    }

    private static boolean matches(String name, String text) {
        return name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }
}
