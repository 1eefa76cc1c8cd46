/*
 * Shows the chat players as a paged list, with a search box and a tap that opens a conversation.
 * onCreateView builds a centred spinner over a hidden list. onActivityCreated then creates the two
 * lists and adapters and requests the first page with an empty cursor. PlayersResponseListener and
 * SearchResponseListener write into this fragment's package-private fields and reveal the list;
 * the error listeners reveal it and show an error message. Scrolling calls onLoadMore for further
 * pages of the main list. A search swaps in searchAdapter, and an empty search swaps playerAdapter
 * back.
 */
package com.torderio.android.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.app.Fragment;
import android.app.FragmentTransaction;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.chat.adapter.PlayerListAdapter;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.listener.ChatScrollListener;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.util.DisplayUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PlayerListFragment extends com.torderio.android.chat.ChatBaseFragment
  implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ChatScrollListener.ScrollListener
{
  /**
   * Passed as the first argument of every getChatPlayers and searchChatPlayers call made here.
   */
  private static final String LOG_TAG = ClanListFragment.class.getSimpleName();
  private static final int LIST_LIMIT = 10;
  private static final int PAGE_SIZE = 10;
  /**
   * Paging position sent with each getChatPlayers call. It starts as "" in onActivityCreated and
   * is replaced by PlayersResponseListener after each successful page.
   */
  String cursor;
  private View headerView;
  /**
   * Runs after onCreateView has set progressBar and listView. It swaps the spinner for the list so
   * that the error text from showListMessage is visible instead of a blank screen.
   */
  private Response.ErrorListener playersErrorListener = new Response.ErrorListener(){
	@Override
	public final void onErrorResponse(VolleyError error) {
		Logger.log(PlayerListFragment.this.context, "get list chat clan request error");
        error.printStackTrace();
        PlayerListFragment.this.progressBar.setVisibility(View.GONE);
        PlayerListFragment.this.listView.setVisibility(View.VISIBLE);
        PlayerListFragment.this.showListMessage(PlayerListFragment.this.listView,
        		PlayerListFragment.this.stringResources.getStringByKey("request_error", PlayerListFragment.this.languageCode));
	}
  };
  /**
   * The same instance handles the first page and every page requested by onLoadMore, so all pages
   * are appended to one players list.
   */
  private Response.Listener<JSONObject> playersResponseListener = new PlayersResponseListener(this);
  ArrayList<ChatPlayer> players;
  PlayerListAdapter playerAdapter;
  /**
   * Same recovery as playersErrorListener, but for a failed search. The list keeps the
   * searchAdapter that onEditorAction set.
   */
  private Response.ErrorListener searchErrorListener = new Response.ErrorListener() {
	@Override
	public final void onErrorResponse(VolleyError error) {
		Logger.log(PlayerListFragment.this.context, "search chat player request error");
        error.printStackTrace();
        PlayerListFragment.this.progressBar.setVisibility(View.GONE);
        PlayerListFragment.this.listView.setVisibility(View.VISIBLE);
        PlayerListFragment.this.showListMessage(PlayerListFragment.this.listView,
        		PlayerListFragment.this.stringResources.getStringByKey("request_error", PlayerListFragment.this.languageCode));
	}
  };
  private Response.Listener<JSONObject> searchResponseListener = new SearchResponseListener(this);
  /**
   * Kept apart from players so that clearing the search box can show the main list again without a
   * new request. It is cleared before each search.
   */
  ArrayList<ChatPlayer> searchResults;
  PlayerListAdapter searchAdapter;
  ProgressBar progressBar;
  ListView listView;
  /**
   * The "count" from the last players response. onLoadMore asks for another page only when it
   * equals LIST_LIMIT.
   */
  int totalCount;

  public static PlayerListFragment newInstance()
  {
    return new PlayerListFragment();
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    RelativeLayout layout = new RelativeLayout(this.context);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Large indeterminate spinner, shown at start until the first players response or error
    // arrives.
    this.progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
    this.progressBar.setIndeterminate(true);
    // Sized to 24 dp on each side and centred by the rule below.
    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(this.context, 24.0F), DisplayUtils.dpToPx(this.context, 24.0F));
    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.progressBar.setLayoutParams(progressParams);
    this.progressBar.setVisibility(View.VISIBLE);
    this.headerView = createHeaderView();
    this.listView = new ListView(this.context);
    ViewUtils.generateId(this.listView);
    this.listView.setDivider(null);
    // The header makes listView.getAdapter() return a HeaderViewListAdapter, which onLoadMore
    // casts to. It is added here, before onActivityCreated sets the adapter.
    this.listView.addHeaderView(this.headerView);
    // INVISIBLE rather than GONE. The response and error listeners make it VISIBLE when they hide
    // the spinner.
    this.listView.setVisibility(View.INVISIBLE);

    RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.listView.setLayoutParams(listParams);

    this.listView.setOnItemClickListener(this);
    // This fragment is the ScrollListener, so scrolling the list leads to onLoadMore.
    this.listView.setOnScrollListener(new ChatScrollListener(this));
    layout.addView(this.progressBar);
    layout.addView(this.listView);

    return layout;
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // An empty cursor makes the call below ask for the first page.
    this.cursor = "";
    // searchInput comes from the base fragment and must exist by now. Search-key presses go to
    // onEditorAction.
    this.searchInput.setOnEditorActionListener(this);
    this.players = new ArrayList<ChatPlayer>();
    this.searchResults = new ArrayList<ChatPlayer>();
    this.playerAdapter = new PlayerListAdapter(this.context, this.players);
    this.searchAdapter = new PlayerListAdapter(this.context, this.searchResults);
    // The main list is shown by default. The header added in onCreateView makes the adapter
    // returned by the list a wrapper around this one.
    this.listView.setAdapter(this.playerAdapter);
    this.chatApi.getChatPlayers(LOG_TAG, this.cursor, this.playersResponseListener, this.playersErrorListener);
  }

  /**
   * Builds the arguments from the tapped player and opens a ConversationFragment in place of this
   * list.
   */
  public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	    ChatPlayer chatPlayer;
	    Bundle arguments;
	    String identifier;

	    arguments = new Bundle();
	    // Asks the view's adapter, so position already counts the header row and resolves against
	    // whichever list (players or searchResults) is showing.
	    chatPlayer = (ChatPlayer) adapterView.getAdapter().getItem(position);
	    identifier = chatPlayer.getAliasId();

	    // aliasId is preferred. For example, aliasId "" with userId "42" sends only "userId"="42",
	    // and any non-empty aliasId sends only "aliasId".
	    if (!TextUtils.isEmpty(identifier))
	      arguments.putString("aliasId", chatPlayer.getAliasId());
	    else
	      arguments.putString("userId", chatPlayer.getUserId());

	    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
	    // At most one conversation is kept. An earlier one found by the "CONVERSATION" tag is
	    // removed in the same transaction.
	    Fragment currentFragment = getActivity().getFragmentManager().findFragmentByTag("CONVERSATION");
	    if (currentFragment != null) {
	      transaction.remove(currentFragment);
	    }
	    // Because of the back-stack entry, pressing Back reverses the removal and the hide once
	    // the transaction is committed, which brings this list back.
	    transaction.addToBackStack("CONVERSATION");
	    transaction.hide(this);
	    ConversationFragment conversation = ConversationFragment.newInstance(arguments);
	    // The new conversation is handed the open transaction together with the tag that the
	    // lookup above searches for.
	    conversation.show(transaction, "CONVERSATION");
  }

	@Override
  public final void onLoadMore()
  {
    // Paging applies only while the main list is shown. Search results arrive in a single response
    // and are never extended here.
    if (((HeaderViewListAdapter)this.listView.getAdapter()).getWrappedAdapter() == this.playerAdapter) {
      // For example, a count of 10 requests the next page with the stored cursor. A count of 7
      // requests nothing.
      if (this.totalCount == LIST_LIMIT) {
        this.chatApi.getChatPlayers(LOG_TAG, this.cursor, this.playersResponseListener, this.playersErrorListener);
        return;
      }
    }
    else {
      ((HeaderViewListAdapter)this.listView
        .getAdapter()).getWrappedAdapter();
    }
  }

  public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    // Only the keyboard's search action is handled. Other actions fall through to return false.
    if (actionId == EditorInfo.IME_ACTION_SEARCH)
      if (!TextUtils.isEmpty(v.getText())) {
        this.progressBar.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.INVISIBLE);
        // Old results are cleared before the swap so the previous search never shows under the
        // spinner. SearchResponseListener appends to this list.
        this.searchResults.clear();
        this.listView.setAdapter(this.searchAdapter);
        
        // The text is read at submit time. The response lands in searchResults through
        // searchResponseListener.
        this.chatApi.searchChatPlayers(LOG_TAG, v
          .getText().toString(), this.searchResponseListener, this.searchErrorListener);

        this.chatApi.trackEvent("search_player");
      }
      else {
        // An empty query shows the already loaded players again without a new request.
        this.listView.setAdapter(this.playerAdapter);
      }

    // Returning false leaves the editor's default handling of the action in place.
    return false;
  }

}
