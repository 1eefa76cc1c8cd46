/*
 * Handles the reply to the board-list request that LeaderboardDialog.onActivityCreated makes. On a
 * reply whose status is true and whose error code is 0, it appends one Leaderboard per entry to
 * the dialog's leaderboards list, then takes one of three paths by the list's size. No boards
 * shows a "no leaderboard" message, exactly one board opens that board at once, and more than one
 * shows the list of boards to choose from. Any other reply shows the request_error message. The
 * fields it writes are the ones the dialog's click, scroll and back handlers read later.
 */
package com.torderio.android.leaderboard;

import android.view.View;

import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import com.torderio.android.leaderboard.model.Leaderboard;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog creates one instance, held in its leaderboardsListener field.
 */
final class LeaderboardListListener implements Response.Listener<JSONObject> {
    final LeaderboardDialog dialog;

    LeaderboardListListener(LeaderboardDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Repeats onResponse step for step.
     */
    private void handleLeaderboards(JSONObject jsonObject) {
        Logger.log(dialog.context, "Get list board request success!");
        Logger.log(jsonObject.toString());

        boolean status = JsonParser.getBoolean(jsonObject, "status");
        int errorCode = JsonParser.getInt(jsonObject, "errorCode");

        if (status && errorCode == 0) {
            JSONObject data = JsonParser.getJSONObject(jsonObject, "data");
            JSONArray leaderboardsJson = JsonParser.getJSONArray(data, "leaderboards");

            for (int i = 0, size = leaderboardsJson.length(); i < size; i++) {
                JSONObject leaderboardJSON = JsonParser.getObjectAt(leaderboardsJson, i);

                Leaderboard leaderboard = new Leaderboard();
                leaderboard.setId(JsonParser.getString(leaderboardJSON, "leaderboardId", ""));
                leaderboard.setName(JsonParser.getString(leaderboardJSON, "name", ""));
                leaderboard.setImage(JsonParser.getString(leaderboardJSON, "image", ""));
                leaderboard.setPointType(JsonParser.getString(leaderboardJSON, "pointType", ""));
                leaderboard.setPointUnit(JsonParser.getString(leaderboardJSON, "pointUnit", ""));
                leaderboard.setSubmitType(JsonParser.getString(leaderboardJSON, "submitType", ""));
                leaderboard.setTotalPlayer(JsonParser.getInt(leaderboardJSON, "totalPlayer"));
                dialog.leaderboards.add(leaderboard);
            }

            if (dialog.leaderboards.isEmpty()) {
                dialog.progressBar.setVisibility(View.GONE);
                dialog.listView.setVisibility(View.VISIBLE);
                dialog.showEmptyMessage(dialog.resourceManager.getStringByKey("no_leaderboard_avaialble", dialog.language));
            } else if (dialog.leaderboards.size() == 1) {
                // A single board is opened directly
                dialog.boardId = dialog.leaderboards.get(0).getId();
                dialog.session.setPointType(dialog.leaderboards.get(0).getPointType());
                dialog.listView.setAdapter(dialog.playerAdapter);
                dialog.apiClient.getPlayersBoard(LeaderboardDialog.TAG, dialog.boardId, "month", "desc", dialog.playersCursor, dialog.playersListener, dialog.playersErrorListener);
            } else {
                dialog.progressBar.setVisibility(View.GONE);
                dialog.listView.setVisibility(View.VISIBLE);
                dialog.listView.removeHeaderView(dialog.headerView);
                dialog.leaderboardAdapter.notifyDataSetChanged();
                dialog.listView.setAdapter(dialog.leaderboardAdapter);
            }
        } else {
            dialog.progressBar.setVisibility(View.GONE);
            dialog.listView.setVisibility(View.VISIBLE);
            dialog.showEmptyMessage(dialog.resourceManager.getStringByKey("request_error", dialog.language));
        }
    }

    @Override
    public final void onResponse(JSONObject jsonObject) {
        Logger.log(dialog.context, "Get list board request success!");
        Logger.log(jsonObject.toString());

        boolean status = JsonParser.getBoolean(jsonObject, "status");
        int errorCode = JsonParser.getInt(jsonObject, "errorCode");

        // Both values must agree; a true status with a non-zero errorCode counts as a failed
        // request.
        if (status && errorCode == 0) {
            JSONObject data = JsonParser.getJSONObject(jsonObject, "data");
            JSONArray leaderboardsJson = JsonParser.getJSONArray(data, "leaderboards");

            // Entries are appended to the list created in onActivityCreated. Missing string fields
            // become empty strings.
            for (int i = 0, size = leaderboardsJson.length(); i < size; i++) {
                JSONObject leaderboardJSON = JsonParser.getObjectAt(leaderboardsJson, i);

                Leaderboard leaderboard = new Leaderboard();
                leaderboard.setId(JsonParser.getString(leaderboardJSON, "leaderboardId", ""));
                leaderboard.setName(JsonParser.getString(leaderboardJSON, "name", ""));
                leaderboard.setImage(JsonParser.getString(leaderboardJSON, "image", ""));
                leaderboard.setPointType(JsonParser.getString(leaderboardJSON, "pointType", ""));
                leaderboard.setPointUnit(JsonParser.getString(leaderboardJSON, "pointUnit", ""));
                leaderboard.setSubmitType(JsonParser.getString(leaderboardJSON, "submitType", ""));
                leaderboard.setTotalPlayer(JsonParser.getInt(leaderboardJSON, "totalPlayer"));
                dialog.leaderboards.add(leaderboard);
            }

            if (dialog.leaderboards.isEmpty()) {
                dialog.progressBar.setVisibility(View.GONE);
                dialog.listView.setVisibility(View.VISIBLE);
                dialog.showEmptyMessage(dialog.resourceManager.getStringByKey("no_leaderboard_avaialble", dialog.language));
            } else if (dialog.leaderboards.size() == 1) {
                // A single board is opened directly
                dialog.boardId = dialog.leaderboards.get(0).getId();
                dialog.session.setPointType(dialog.leaderboards.get(0).getPointType());
                dialog.listView.setAdapter(dialog.playerAdapter);
                dialog.apiClient.getPlayersBoard(LeaderboardDialog.TAG, dialog.boardId, "month", "desc", dialog.playersCursor, dialog.playersListener, dialog.playersErrorListener);
            } else {
                dialog.progressBar.setVisibility(View.GONE);
                dialog.listView.setVisibility(View.VISIBLE);
                // Removing the header lets getAdapter return leaderboardAdapter itself, which
                // onItemClick, onLoadMore and onKey compare against, and it keeps row positions
                // equal to list indexes. The friends tab stays disabled while the boards are
                // listed.
                dialog.listView.removeHeaderView(dialog.headerView);
                dialog.leaderboardAdapter.notifyDataSetChanged();
                dialog.listView.setAdapter(dialog.leaderboardAdapter);
            }
        } else {
            // The spinner is swapped for the list here, because no other reply will do it after a
            // failure.
            dialog.progressBar.setVisibility(View.GONE);
            dialog.listView.setVisibility(View.VISIBLE);
            dialog.showEmptyMessage(dialog.resourceManager.getStringByKey("request_error", dialog.language));
        }
    }

    
}
