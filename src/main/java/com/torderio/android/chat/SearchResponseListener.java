/*
 * Turns a player search reply into ChatPlayer objects in the fragment's searchResults list.
 * onResponse first swaps the spinner for the list that onEditorAction hid. It accepts the reply
 * only when "status" is true and "errorCode" is 0, then reads the "players" array inside "data".
 * Unlike the page listener, it leaves count and cursor alone, so paging state for the main list
 * survives a search. parseSearchResponse repeats the same steps on its argument.
 */
package com.torderio.android.chat;

import android.view.View;

import com.android.volley.Response;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchResponseListener
  implements Response.Listener<JSONObject>
{
  /**
   * Fragment whose searchResults, searchAdapter and views are updated directly.
   */
  final PlayerListFragment fragment;

  SearchResponseListener(PlayerListFragment fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Same steps as onResponse, applied to json.
   */
  private void parseSearchResponse(JSONObject json) {
    Logger.log(this.fragment.context, "search chat player request success");
    Logger.log(json.toString());
    fragment.progressBar.setVisibility(View.GONE);
    fragment.listView.setVisibility(View.VISIBLE);
    if ((JsonParser.getBoolean(json, "status")) && (JsonParser.getInt(json, "errorCode") == 0)) {
      // Only "players" is read from "data". Any count or cursor in the reply is ignored.
      JSONArray playersArray = JsonParser.getJSONArray(JsonParser.getJSONObject(json, "data"), "players");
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
        // Appended to the list that onEditorAction cleared just before sending the request, so it
        // ends up holding this search's results.
        this.fragment.searchResults.add(player);
      }
      if (this.fragment.searchResults.isEmpty()) {
        this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("no_player_found", this.fragment.languageCode));
        return;
      }

      this.fragment.searchAdapter.notifyDataSetChanged();

      return;
    }

    this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("request_error", this.fragment.languageCode));
  }

  @Override
  public final void onResponse(JSONObject json)
  {
    Logger.log(this.fragment.context, "search chat player request success");
    Logger.log(json.toString());
    fragment.progressBar.setVisibility(View.GONE);
    fragment.listView.setVisibility(View.VISIBLE);
    if ((JsonParser.getBoolean(json, "status")) && (JsonParser.getInt(json, "errorCode") == 0)) {
      // Reads the "data" object and its "players" array in one step. The two checks above already
      // confirmed status and errorCode.
      JSONArray playersArray = JsonParser.getJSONArray(JsonParser.getJSONObject(json, "data"), "players");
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
        // Added in array order. searchAdapter, which the list shows during a search, picks them up
        // through notifyDataSetChanged below.
        this.fragment.searchResults.add(player);
      }
      // A search with no matches, for example an empty "players" array, shows no_player_found
      // instead of an empty list.
      if (this.fragment.searchResults.isEmpty()) {
        this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("no_player_found", this.fragment.languageCode));
        return;
      }

      this.fragment.searchAdapter.notifyDataSetChanged();

      return;
    }

    this.fragment.showListMessage(this.fragment.listView, this.fragment.stringResources.getStringByKey("request_error", this.fragment.languageCode));
  }
}
