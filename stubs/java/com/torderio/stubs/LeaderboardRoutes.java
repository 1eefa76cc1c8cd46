/* Stand-in server (see StubServer): leaderboards, a board's players and the player's friends on it, tracking. */
package com.torderio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class LeaderboardRoutes {
    private static final String PAGE_SIZE = "20";

    static void register(StubServer server) {
        JSONObject data = server.data;
        CoreRoutes.signedIn(server, "GET /leaderboards", request -> {
            JSONArray boards = new JSONArray();
            for (int i = 0; i < data.getJSONArray("leaderboards").length(); i++) {
                JSONObject board = new JSONObject(data.getJSONArray("leaderboards").getJSONObject(i).toString());
                boards.put(board.put("totalPlayer", ranking(data, board.getString("leaderboardId"), false, null).length()));
            }
            return StubServer.ok(new JSONObject().put("leaderboards", boards));
        });
        // /leaderboards/{id}/players and /leaderboards/{id}/friends. The period is not modelled:
        // every score counts.
        CoreRoutes.signedIn(server, "GET /leaderboards/*", request -> {
            String[] parts = request.path.split("/");
            if (parts.length != 4 || StubServer.find(data.getJSONArray("leaderboards"), "leaderboardId", parts[2]) == null) {
                return StubServer.refused(404, "No such leaderboard");
            }
            Set<String> among = null;
            if (parts[3].equals("friends")) {
                among = new TreeSet<>();
                among.add(request.userId);
                JSONArray friends = CoreRoutes.user(data, request.userId).getJSONArray("friends");
                for (int i = 0; i < friends.length(); i++) {
                    among.add(friends.getString(i));
                }
            } else if (!parts[3].equals("players")) {
                return StubServer.refused(404, "Not found: " + request.path);
            }
            JSONArray ranking = ranking(data, parts[2], request.query("order", "desc").equals("asc"), among);
            JSONObject me = StubServer.find(ranking, "userId", request.userId);
            JSONObject page = StubServer.page(ranking, request.query("cursor", ""), Integer.parseInt(request.query("count", PAGE_SIZE)), "players");
            return StubServer.ok(page.put("me", me == null ? new JSONObject() : me));
        });
        CoreRoutes.signedIn(server, "POST /track/*", request -> {
            data.append("tracked", request.json().put("type", request.path.substring("/track/".length())).put("userId", request.userId));
            return StubServer.ok(new JSONObject());
        });
    }

    /**
     * The board's players by their best score (highest, or lowest when ascending), optionally only
     * those among the given users; equal scores share a rank.
     */
    static JSONArray ranking(JSONObject data, String leaderboardId, boolean ascending, Set<String> among) throws JSONException {
        Map<String, Double> best = new HashMap<>();
        JSONArray scores = data.getJSONArray("scores");
        for (int i = 0; i < scores.length(); i++) {
            JSONObject score = scores.getJSONObject(i);
            String userId = score.getString("userId");
            double value = score.getDouble("score");
            if (score.getString("leaderboardId").equals(leaderboardId) && (among == null || among.contains(userId))
                    && (!best.containsKey(userId) || (ascending ? value < best.get(userId) : value > best.get(userId)))) {
                best.put(userId, value);
            }
        }
        List<Map.Entry<String, Double>> entries = new ArrayList<>(best.entrySet());
        entries.sort((a, b) -> {
            int order = ascending ? Double.compare(a.getValue(), b.getValue()) : Double.compare(b.getValue(), a.getValue());
            return order != 0 ? order : a.getKey().compareTo(b.getKey());
        });
        JSONArray ranking = new JSONArray();
        int rank = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (i == 0 || !entries.get(i).getValue().equals(entries.get(i - 1).getValue())) {
                rank = i + 1;
            }
            String userId = entries.get(i).getKey();
            JSONObject person = CoreRoutes.user(data, userId);
            if (person == null) {
                person = StubServer.find(data.getJSONArray("boardPlayers"), "userId", userId);
            }
            ranking.put(new JSONObject().put("userId", userId).put("aliasId", person.optString("aliasId")).put("aliasNum", person.optString("aliasNum"))
                    .put("fullname", person.getString("fullname")).put("avatar", person.optString("avatar"))
                    .put("point", Math.round(entries.get(i).getValue())).put("rank", rank));
        }
        return ranking;
    }
}
