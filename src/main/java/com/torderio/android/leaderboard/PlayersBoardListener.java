/*
 * Handles the JSON reply to an overall-board request and writes the result into the
 * package-visible fields and views of the LeaderboardDialog it holds. Each reply ends the loading
 * state first. A reply whose status is true and whose error code is 0 stores the page count and
 * cursor used by onLoadMore, rewrites the caller's header row from the "me" object, and appends
 * the page's players to playerScores, which backs playerAdapter. Other replies only add the
 * request_error message. The dialog passes the same instance for the first page, for later pages,
 * for tab switches and for a newly picked board.
 */
package com.torderio.android.leaderboard;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.torderio.android.leaderboard.model.PlayerScore;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state besides the dialog; one instance serves every overall-board request that dialog
 * makes.
 */
final class PlayersBoardListener implements Response.Listener<JSONObject> {
    final LeaderboardDialog dialog;

    PlayersBoardListener(LeaderboardDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Repeats onResponse step for step.
     */
    private void handlePlayersResponse(JSONObject jsonObject) {
        Logger.log(dialog.context, "Get board of players success");
        Logger.log(jsonObject.toString());
        dialog.friendsTab.setEnabled(true);
        dialog.progressBar.setVisibility(View.GONE);
        dialog.listView.setVisibility(View.VISIBLE);

        boolean status = JsonParser.getBoolean(jsonObject, "status");
        int errorCode = JsonParser.getInt(jsonObject, "errorCode");

        if (status && errorCode == 0) {
            JSONObject data = JsonParser.getJSONObject(jsonObject, "data");
            dialog.playerCount = JsonParser.getInt(data, "count");
            dialog.playersCursor = JsonParser.getString(data, "cursor", "");

            JSONObject meRanking = JsonParser.getJSONObject(data, "me");

            if (!meRanking.equals(null) && !meRanking.equals("") && meRanking.length() != 0) {
                int rank = JsonParser.getInt(meRanking, "rank");
                if (rank == 1) {
                    dialog.rankIcon.setVisibility(View.VISIBLE);
                    ViewUtils.setImage(dialog.rankIcon, dialog.resourceManager, "ic_top1.png");
                    dialog.rankText.setText(String.valueOf(rank));
                } else if (rank == 2) {
                    dialog.rankIcon.setVisibility(View.VISIBLE);
                    ViewUtils.setImage(dialog.rankIcon, dialog.resourceManager, "ic_top2.png");
                    dialog.rankText.setText(String.valueOf(rank));
                } else if (rank == 3) {
                    dialog.rankIcon.setVisibility(View.VISIBLE);
                    ViewUtils.setImage(dialog.rankIcon, dialog.resourceManager, "ic_top3.png");
                    dialog.rankText.setText(String.valueOf(rank));
                } else {
                    dialog.rankIcon.setVisibility(View.INVISIBLE);
                    dialog.rankText.setTextColor(Color.parseColor("#292F33"));
                    dialog.rankText.setText(String.format("%1$d.", rank));
                }

                dialog.loadAvatar(JsonParser.getString(meRanking, "avatar", dialog.session.getAvatar()), String.format("%1$s", JsonParser.getString(meRanking, "fullname", dialog.session.getFullName())), dialog.avatar);
                Log.d(LeaderboardDialog.TAG, JsonParser.getString(meRanking, "avatar", dialog.session.getAvatar()));

                dialog.nameText.setText(String.format("%1$s", JsonParser.getString(meRanking, "fullname", dialog.session.getFullName())));

                dialog.pointsText.setText(String.format("%1$d %2$s", JsonParser.getInt(meRanking, "point"), dialog.session.getPointType()));
            } else {
                dialog.rankIcon.setVisibility(View.INVISIBLE);
                dialog.rankText.setVisibility(View.INVISIBLE);
                dialog.loadAvatar(dialog.session.getAvatar(), dialog.session.getFullName(), dialog.avatar);
                Log.d(LeaderboardDialog.TAG, dialog.session.getAvatar());

                dialog.nameText.setText(dialog.session.getFullName());

                dialog.pointsText.setText(String.format("%1$d %2$s", 0, dialog.session.getPointType()));
            }

            JSONArray playersBoard = JsonParser.getJSONArray(data, "players");
            for (int i = 0, size = playersBoard.length(); i < size; i++) {
                JSONObject playerJSON = JsonParser.getObjectAt(playersBoard, i);
                PlayerScore player = new PlayerScore();
                player.setUserId(JsonParser.getString(playerJSON, "userId", ""));
                player.setAliasId(JsonParser.getString(playerJSON, "aliasId", ""));
                player.setAliasNum(JsonParser.getString(playerJSON, "aliasNum", ""));
                player.setFullname(JsonParser.getString(playerJSON, "fullname", ""));
                player.setAvatar(JsonParser.getString(playerJSON, "avatar", ""));
                player.setPoint(JsonParser.getInt(playerJSON, "point"));
                player.setRank(JsonParser.getInt(playerJSON, "rank"));
                dialog.playerScores.add(player);
            }

            if (dialog.playerScores.isEmpty()) {
                dialog.footerText.setText(dialog.resourceManager.getStringByKey("overall", dialog.language) + "\n\n               Have no score of player");
            } else {
                dialog.footerText.setText(dialog.resourceManager.getStringByKey("overall", dialog.language));
                dialog.playerAdapter.notifyDataSetChanged();
            }
        } else {
            dialog.showEmptyMessage(dialog.resourceManager.getStringByKey("request_error", dialog.language));
        }
    }

    @Override
    public final void onResponse(JSONObject jsonObject) {
        Logger.log(dialog.context, "Get board of players success");
        Logger.log(jsonObject.toString());
        // Enabled on each reply because requests start with the tab disabled; the spinner and list
        // swap back here whether or not the reply succeeded.
        dialog.friendsTab.setEnabled(true);
        dialog.progressBar.setVisibility(View.GONE);
        dialog.listView.setVisibility(View.VISIBLE);

        // A reply counts as successful only with status true and errorCode 0 together.
        boolean status = JsonParser.getBoolean(jsonObject, "status");
        int errorCode = JsonParser.getInt(jsonObject, "errorCode");

        if (status && errorCode == 0) {
            JSONObject data = JsonParser.getJSONObject(jsonObject, "data");
            // This count is compared with PAGE_SIZE (20) in onLoadMore. Count 20 allows another
            // page with the cursor stored next, while count 5 ends paging for this board.
            dialog.playerCount = JsonParser.getInt(data, "count");
            // A missing cursor is stored as the empty string.
            dialog.playersCursor = JsonParser.getString(data, "cursor", "");

            JSONObject meRanking = JsonParser.getJSONObject(data, "me");

            // An empty "me" object takes the else branch, which uses session values.
            if (!meRanking.equals(null) && !meRanking.equals("") && meRanking.length() != 0) {
                int rank = JsonParser.getInt(meRanking, "rank");
                // Undoes what an earlier board may have left: a hidden rank, or dark text.
                dialog.rankText.setVisibility(View.VISIBLE);
                dialog.rankText.setTextColor(Color.WHITE);
                // Ranks 1, 2 and 3 show the matching ic_top image behind white text; rank 3 shows
                // ic_top3.png with "3". Any other value hides the image and prints dark text with
                // a dot, such as "42.".
                if (rank == 1) {
                    dialog.rankIcon.setVisibility(View.VISIBLE);
                    ViewUtils.setImage(dialog.rankIcon, dialog.resourceManager, "ic_top1.png");
                    dialog.rankText.setText(String.valueOf(rank));
                } else if (rank == 2) {
                    dialog.rankIcon.setVisibility(View.VISIBLE);
                    ViewUtils.setImage(dialog.rankIcon, dialog.resourceManager, "ic_top2.png");
                    dialog.rankText.setText(String.valueOf(rank));
                } else if (rank == 3) {
                    dialog.rankIcon.setVisibility(View.VISIBLE);
                    ViewUtils.setImage(dialog.rankIcon, dialog.resourceManager, "ic_top3.png");
                    dialog.rankText.setText(String.valueOf(rank));
                } else {
                    dialog.rankIcon.setVisibility(View.INVISIBLE);
                    dialog.rankText.setTextColor(Color.parseColor("#292F33"));
                    dialog.rankText.setText(String.format("%1$d.", rank));
                }

                // The URL and name fall back to the session's avatar and full name. An empty URL
                // makes loadAvatar use a letter avatar.
                dialog.loadAvatar(JsonParser.getString(meRanking, "avatar", dialog.session.getAvatar()), String.format("%1$s", JsonParser.getString(meRanking, "fullname", dialog.session.getFullName())), dialog.avatar);
                Log.d(LeaderboardDialog.TAG, JsonParser.getString(meRanking, "avatar", dialog.session.getAvatar()));

                dialog.nameText.setText(String.format("%1$s", JsonParser.getString(meRanking, "fullname", dialog.session.getFullName())));

                // Point 350 with point type "XP" on the session reads "350 XP".
                dialog.pointsText.setText(String.format("%1$d %2$s", JsonParser.getInt(meRanking, "point"), dialog.session.getPointType()));
            } else {
                // With no ranking, rank views are hidden and the caller appears with 0 points
                // until a later reply brings a ranking.
                dialog.rankIcon.setVisibility(View.INVISIBLE);
                dialog.rankText.setVisibility(View.INVISIBLE);
                dialog.loadAvatar(dialog.session.getAvatar(), dialog.session.getFullName(), dialog.avatar);
                Log.d(LeaderboardDialog.TAG, dialog.session.getAvatar());

                dialog.nameText.setText(dialog.session.getFullName());

                dialog.pointsText.setText(String.format("%1$d %2$s", 0, dialog.session.getPointType()));
            }

            // Pages are appended to playerScores, which onClick and onItemClick clear before a
            // first page. Missing string fields become empty strings.
            JSONArray playersBoard = JsonParser.getJSONArray(data, "players");
            for (int i = 0, size = playersBoard.length(); i < size; i++) {
                JSONObject playerJSON = JsonParser.getObjectAt(playersBoard, i);
                PlayerScore player = new PlayerScore();
                player.setUserId(JsonParser.getString(playerJSON, "userId", ""));
                player.setAliasId(JsonParser.getString(playerJSON, "aliasId", ""));
                player.setAliasNum(JsonParser.getString(playerJSON, "aliasNum", ""));
                player.setFullname(JsonParser.getString(playerJSON, "fullname", ""));
                player.setAvatar(JsonParser.getString(playerJSON, "avatar", ""));
                player.setPoint(JsonParser.getInt(playerJSON, "point"));
                player.setRank(JsonParser.getInt(playerJSON, "rank"));
                dialog.playerScores.add(player);
            }

            // The test covers all pages loaded so far. The "no score" line appears only when
            // nothing at all has loaded, and the adapter is notified only when rows exist.
            if (dialog.playerScores.isEmpty()) {
                dialog.footerText.setText(dialog.resourceManager.getStringByKey("overall", dialog.language) + "\n\n               Have no score of player");
            } else {
                dialog.footerText.setText(dialog.resourceManager.getStringByKey("overall", dialog.language));
                dialog.playerAdapter.notifyDataSetChanged();
            }
        } else {
            // Only the empty-view message is added here; the header and any rows already loaded
            // stay as they were.
            dialog.showEmptyMessage(dialog.resourceManager.getStringByKey("request_error", dialog.language));
        }
    }
}
