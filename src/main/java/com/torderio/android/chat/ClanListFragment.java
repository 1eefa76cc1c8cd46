/*
 * Loads clans from the chat API page by page into one list and runs searches into a second list,
 * with the ListView showing whichever adapter is currently set. onActivityCreated sets up the
 * session, both lists and both adapters, then requests the first page. onListResponse and
 * onSearchResponse parse clan JSON into the matching list and refresh its adapter, while error
 * listeners and failed statuses show a message in the list instead. Scrolling calls onLoadMore,
 * which requests the next page with the saved cursor.
 */
package com.torderio.android.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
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
import com.torderio.android.chat.adapter.ClanAdapter;
import com.torderio.android.core.listener.ChatScrollListener;
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.Session;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the clan list and search results in one ListView by swapping adapters. A joined clan opens
 * a ConversationFragment; any other clan opens the com.appota.torderio app, or the store if that app
 * is missing.
 */
public class ClanListFragment extends ChatBaseFragment implements AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, ChatScrollListener.ScrollListener {

    /**
     * Passed as the request tag on every chatApi call made here.
     */
    private static final String TAG = ClanListFragment.class.getSimpleName();
    /**
     * onLoadMore asks for another page only when the latest list response reported a count equal
     * to this value.
     */
    private static final int INITIAL_PAGE_SIZE = 10;
    private static final int MAX_PAGE_SIZE = 20;
    private static final int LOAD_MORE_THRESHOLD = 10;
    private View headerView;

    ProgressBar progressBar;
    ListView listView;
    /**
     * totalCount and cursor are replaced by each successful list response; cursor starts as "" so
     * the first request asks for the first page.
     */
    int totalCount;
    String cursor;
    private Session session;
    /**
     * Responses append to these lists in place and then call notifyDataSetChanged on the adapter
     * built over the same list.
     */
    ArrayList<Clan> clans;
    ArrayList<Clan> searchResults;
    ClanAdapter clanAdapter;
    ClanAdapter searchAdapter;

    public static ClanListFragment newInstance() {
        ClanListFragment instance = new ClanListFragment();
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = new RelativeLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                DisplayUtils.dpToPx(context, 24f), DisplayUtils.dpToPx(context, 24f));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        // The spinner starts visible and the list invisible until the first response arrives.
        progressBar.setVisibility(View.VISIBLE);

        headerView = createHeaderView();
        listView = new ListView(context);
        ViewUtils.generateId(listView);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // The header is added here, before setAdapter runs in onActivityCreated, as older Android
        // versions require; it also makes getAdapter return a HeaderViewListAdapter, which
        // onLoadMore relies on.
        listView.addHeaderView(headerView);
        listView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lParams);
        listView.setOnItemClickListener(this);
        // ChatScrollListener calls back into onLoadMore on this fragment.
        listView.setOnScrollListener(new ChatScrollListener(this));

        view.addView(progressBar);
        view.addView(listView);
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loaded session supplies the user id placed in the link built in onItemClick.
        session = Session.getInstance().init(context);
        session.load();
        // searchInput comes from ChatBaseFragment; its search key drives onEditorAction.
        searchInput.setOnEditorActionListener(this);
        cursor = "";
        clans = new ArrayList<Clan>();
        searchResults = new ArrayList<Clan>();
        clanAdapter = new ClanAdapter(context, clans);
        searchAdapter = new ClanAdapter(context, searchResults);
        // The clan adapter is set before the first request, so onLoadMore starts in list mode.
        listView.setAdapter(clanAdapter);
        chatApi.fetchClans(TAG, cursor, onListResponse, onListError);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // parent.getAdapter() is the header-wrapping adapter, whose getItem accounts for the
        // header row, so position is used without subtracting one.
        Clan clan = (Clan) parent.getAdapter().getItem(position);
        // memberStatus defaults to "" when the JSON lacks it, so such a clan takes the else
        // branch, not the conversation branch.
        if (clan.getMemberStatus().equals("joined")) {
            Bundle arguments = new Bundle();
            arguments.putString("topicId", clan.getClanId());
            // An existing CONVERSATION fragment is removed in the same transaction, so a second
            // one is not stacked on it; hiding this fragment and adding the step to the back stack
            // lets Back bring the list back.
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("CONVERSATION");
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.addToBackStack("CONVERSATION");
            transaction.hide(this);
            // DialogFragment.show with a transaction adds the fragment under the tag and commits
            // the transaction, including the remove and hide steps above.
            ConversationFragment.newInstance(arguments).show(transaction, "CONVERSATION");
        } else {
            if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
                try {
                    // Every value is URI-encoded so characters such as & or = cannot split the
                    // query; a clan named "A&B" is sent as "A%26B".
                    String action = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
                                    Uri.encode(clan.getClanId()),
                                    Uri.encode(clan.getName()),
                                    Uri.encode(AppUtils.getAccessToken(context)),
                                    Uri.encode(String.valueOf(session.getUserId())));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(action));
                    // Restricting the intent to this package keeps other apps that handle the
                    // torderio scheme from receiving the access token.
                    intent.setPackage("com.appota.torderio");
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached when the target app is not installed.
                AppUtils.openStore(context);
            }

        }
    }

    @Override
    public final void onLoadMore() {
        // Comparing the wrapped adapter tells list mode from search mode, since getAdapter returns
        // the header wrapper, not the adapter that was set.
        if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == clanAdapter) {
            // Example: after a page reporting count 10 the next page is fetched from the saved
            // cursor; a count of 7 or 20 stops paging.
            if (totalCount == INITIAL_PAGE_SIZE) {
                chatApi.fetchClans(TAG, cursor,
                        onListResponse,
                        onListError);
            }
        } else if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == searchAdapter) {
            // search results are not loaded page by page
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is handled; other actions fall through to return
        // false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!TextUtils.isEmpty(v.getText())) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                // Old results are cleared before the request, so a new search never mixes with the
                // previous one, and the list stays hidden behind the spinner until it answers.
                searchResults.clear();
                listView.setAdapter(searchAdapter);
                chatApi.searchClans(TAG, v.getText().toString(),
                        onSearchResponse, onSearchError);
                chatApi.trackEvent("search_clan");
            } else {
                // An empty query switches back to the clans already loaded without fetching again.
                listView.setAdapter(clanAdapter);
            }
        }
        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
    }

    private Response.Listener<JSONObject> onListResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Log debug response
            Logger.log(context, "get list chat clan request success");
            Logger.log(response.toString());
            // The UI is switched before the status check, so error messages are visible too.
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");
            // A response counts as successful only if status is true and errorCode is 0.
            if (status && errorCode == 0) {
                // Parsing clan data here (with load more it parse data too)
                JSONObject data = JsonParser.getJSONObject(response, "data");
                totalCount = JsonParser.getInt(data, "count");
                // A missing cursor becomes "", which is sent with the next page request.
                cursor = JsonParser.getString(data, "cursor", "");
                JSONArray clanArray = JsonParser.getJSONArray(data, "clans");
                int clanArrayLenght = clanArray.length();
                for (int i = 0; i < clanArrayLenght; i++) {
                    JSONObject object = JsonParser.getObjectAt(clanArray, i);
                    Clan clan = new Clan();
                    clan.setLevel(JsonParser.getInt(object, "level"));
                    clan.setTotalMember(JsonParser.getInt(object, "totalMember"));
                    clan.setTotalPost(JsonParser.getInt(object, "totalPost"));
                    clan.setTotalComment(JsonParser.getInt(object, "totalComment"));
                    clan.setTotalTip(JsonParser.getInt(object, "totalTip"));
                    clan.setClanId(JsonParser.getString(object, "clanId", ""));
                    clan.setName(JsonParser.getString(object, "name", ""));
                    clan.setImage(JsonParser.getString(object, "image", ""));
                    clan.setCover(JsonParser.getString(object, "cover", ""));
                    clan.setStatus(JsonParser.getString(object, "status", ""));
                    clan.setMemberStatus(JsonParser.getString(object, "memberStatus", ""));
                    clan.setRole(JsonParser.getString(object, "role", ""));
                    clan.setTimestamp(JsonParser.getString(object, "timestamp", ""));
                    // Each page is appended, so clans accumulate in the order the pages arrive.
                    clans.add(clan);
                }
                // Checked after appending, so the empty message appears only when no page has
                // added any clan; the return skips the adapter refresh.
                if (clans.isEmpty()) {
                    String noClanFound = stringResources.getStringByKey("no_clan_found", languageCode);
                    showListMessage(listView, noClanFound);
                    return;
                }
                clanAdapter.notifyDataSetChanged();
            } else {
                String requestError = stringResources.getStringByKey("request_error", languageCode);
                // A failed status shows the localized request_error text in place of the list.
                showListMessage(listView, requestError);
            }
        }
    };

    private Response.ErrorListener onListError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Log debug error
            Logger.log(context, "get list chat clan request error");
            error.printStackTrace();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Network or parse failures end the same way as a failed status: spinner hidden, list
            // shown with the message.
            String requestError = stringResources.getStringByKey("request_error", languageCode);
            showListMessage(listView, requestError);
        }
    };

    private Response.Listener<JSONObject> onSearchResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Log debug response
            Logger.log(context, "search chat clan request success");
            Logger.log(response.toString());
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            boolean status = JsonParser.getBoolean(response, "status");
            int errorCode = JsonParser.getInt(response, "errorCode");
            if (status && errorCode == 0) {
                // Parsing clan search results
                JSONObject data = JsonParser.getJSONObject(response, "data");
                JSONArray results = JsonParser.getJSONArray(data, "results");
                int resultLength = results.length();
                for (int i = 0; i < resultLength; i++) {
                    JSONObject object = JsonParser.getObjectAt(results, i);
                    Clan clan = new Clan();
                    clan.setLevel(JsonParser.getInt(object, "level"));
                    clan.setTotalMember(JsonParser.getInt(object, "totalMember"));
                    clan.setTotalPost(JsonParser.getInt(object, "totalPost"));
                    clan.setTotalComment(JsonParser.getInt(object, "totalComment"));
                    clan.setTotalTip(JsonParser.getInt(object, "totalTip"));
                    clan.setClanId(JsonParser.getString(object, "clanId", ""));
                    clan.setName(JsonParser.getString(object, "name", ""));
                    clan.setImage(JsonParser.getString(object, "image", ""));
                    clan.setCover(JsonParser.getString(object, "cover", ""));
                    clan.setStatus(JsonParser.getString(object, "status", ""));
                    clan.setMemberStatus(JsonParser.getString(object, "memberStatus", ""));
                    clan.setRole(JsonParser.getString(object, "role", ""));
                    clan.setTimestamp(JsonParser.getString(object, "timestamp", ""));
                    // Results go only into searchResults; the paged clans list is left untouched
                    // for when the query is cleared.
                    searchResults.add(clan);
                }
                // An empty result set shows the no_clan_found message instead of refreshing the
                // adapter.
                if (searchResults.isEmpty()) {
                    String noClanFound = stringResources.getStringByKey("no_clan_found", languageCode);
                    showListMessage(listView, noClanFound);
                } else {
                    searchAdapter.notifyDataSetChanged();
                }
            } else {
                // Shows fixed English text here, while the other failure paths look up the
                // localized request_error string.
                showListMessage(listView, "Server is busy. Please try again later!");
            }
        }
    };

    private Response.ErrorListener onSearchError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Log debug error
            Logger.log(context, "search chat clan request error");
            error.printStackTrace();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // A search that fails at the network level shows the same localized message as a
            // failed page load.
            String requestError = stringResources.getStringByKey("request_error", languageCode);
            showListMessage(listView, requestError);
        }
    };
}
