/*
 * Turns one page of the chat-player list response into ChatPlayer objects and adds them to the
 * fragment's players list. onResponse first swaps the spinner for the list. It accepts the reply
 * only when "status" is true and "errorCode" is 0; any other reply shows the request_error
 * message. From the "data" object it stores "count" and "cursor" on the fragment for onLoadMore,
 * then appends each entry of "players". parsePlayersResponse repeats the same steps on its
 * argument.
 */
package com.torderio.android.chat;

import android.view.View;

import com.android.volley.Response;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appends one page of players to fragment.players and stores the count and cursor that
 * onLoadMore uses for the next page.
 */
final class PlayersResponseListener
  implements Response.Listener<JSONObject>
{
  /**
   * The fragment whose fields this listener reads and writes directly, so it must not be used
   * before that fragment's onCreateView and onActivityCreated have run.
   */
  final PlayerListFragment fragment;

  PlayersResponseListener(PlayerListFragment fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Same steps as onResponse, applied to json.
   */
  private void parsePlayersResponse(JSONObject json) {
    Logger.log(this.fragment.context, "get list chat player request success");
    Logger.log(json.toString());
    fragment.progressBar.setVisibility(View.GONE);
    fragment.listView.setVisibility(View.VISIBLE);
    // Both checks must pass. For example, status true with errorCode 3 falls through to the
    // request_error message at the end.
    if ((JsonParser.getBoolean(json, "status")) && (JsonParser.getInt(json, "errorCode") == 0))
    {
      // From here on, json refers to the "data" object, which holds count, cursor and players.
      json = JsonParser.getJSONObject(json, "data");
      this.fragment.totalCount = JsonParser.getInt(json, "count");
      this.fragment.cursor = JsonParser.getString(json, "cursor", "");
      JSONArray playersArray = JsonParser.getJSONArray(json, "players");
      int i = playersArray.length();
      for (int j = 0; j < i; j++) {
        JSONObject playerJson = JsonParser.getObjectAt(playersArray, j);
        ChatPlayer player = new ChatPlayer();
        player.setUserId(JsonParser.getString(playerJson, "userId", ""));
        player.setAliasId(JsonParser.getString(playerJson, "aliasId", ""));
        player.setAliasNum(JsonParser.getString(playerJson, "aliasNum", ""));
        player.setFullname(JsonParser.getString(playerJson, "fullname", ""));
        player.setAvatar(JsonParser.getString(playerJson, "avatar", ""));
        player.setFollowed(JsonParser.getBoolean(playerJson, "followed"));
        player.setFollowedMe(JsonParser.getBoolean(playerJson, "followedMe"));
        player.setTotalFollower(JsonParser.getInt(playerJson, "totalFollower"));
        // Players are appended, not replaced, so each page extends the list built from the pages
        // before it.
        this.fragment.players.add(player);
      }
      // Checks the whole list, not only this page. A first page of 10 followed by an empty page
      // keeps the 10 rows and shows no message.
      if (this.fragment.players.isEmpty()) {
        this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("no_player_found", this.fragment.languageCode));
        return;
      }

      this.fragment.playerAdapter.notifyDataSetChanged();
      return;
    }

    this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("request_error", this.fragment.languageCode));
  }

  @Override
  public final void onResponse(JSONObject response)
  {
    Logger.log(this.fragment.context, "get list chat player request success");
    Logger.log(response.toString());
    fragment.progressBar.setVisibility(View.GONE);
    fragment.listView.setVisibility(View.VISIBLE);
    if ((JsonParser.getBoolean(response, "status")) && (JsonParser.getInt(response, "errorCode") == 0))
    {
      // Replaces response with its "data" object. The two checks above are the only reads of the
      // outer object.
      response = JsonParser.getJSONObject(response, "data");
      this.fragment.totalCount = JsonParser.getInt(response, "count");
      // This cursor and the count above are saved before any player is parsed. A failure during
      // parsing would leave them updated but the adapter not yet notified.
      this.fragment.cursor = JsonParser.getString(response, "cursor", "");
      JSONArray playersArray = JsonParser.getJSONArray(response, "players");
      int i = playersArray.length();
      for (int j = 0; j < i; j++) {
        JSONObject playerJson = JsonParser.getObjectAt(playersArray, j);
        ChatPlayer player = new ChatPlayer();
        player.setUserId(JsonParser.getString(playerJson, "userId", ""));
        player.setAliasId(JsonParser.getString(playerJson, "aliasId", ""));
        player.setAliasNum(JsonParser.getString(playerJson, "aliasNum", ""));
        player.setFullname(JsonParser.getString(playerJson, "fullname", ""));
        player.setAvatar(JsonParser.getString(playerJson, "avatar", ""));
        player.setFollowed(JsonParser.getBoolean(playerJson, "followed"));
        player.setFollowedMe(JsonParser.getBoolean(playerJson, "followedMe"));
        player.setTotalFollower(JsonParser.getInt(playerJson, "totalFollower"));
        // Added in array order to the same list the fragment's playerAdapter was built with, and
        // shown after notifyDataSetChanged below.
        this.fragment.players.add(player);
      }
      // Only an empty list after appending shows no_player_found. The first page therefore decides
      // this, because later pages only add rows.
      if (this.fragment.players.isEmpty()) {
        this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("no_player_found", this.fragment.languageCode));
        return;
      }

      this.fragment.playerAdapter.notifyDataSetChanged();
      return;
    }

    this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("request_error", this.fragment.languageCode));
  }
}
