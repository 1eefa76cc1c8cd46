/*
 * Shows a leaderboard screen. It first lists the available boards; for a chosen board it shows a
 * paged ranking of all players or of friends, with the caller's own rank in a header row above the
 * list. createView builds every view in code. onActivityCreated creates the lists and adapters and
 * requests the board list, whose reply LeaderboardListListener handles. Picking a board, switching
 * tabs and paging each call apiClient with one of the listener fields, and PlayersBoardListener
 * and FriendsBoardListener then write into the package-visible fields here. The click, scroll and
 * back handlers branch on which adapter the list currently holds, while the friends tab's label
 * tells which board view is showing.
 */
package com.torderio.android.leaderboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.leaderboard.adapter.LeaderboardAdapter;
import com.torderio.android.leaderboard.adapter.PlayerScoreAdapter;
import com.torderio.android.leaderboard.model.Leaderboard;
import com.torderio.android.leaderboard.model.PlayerScore;
import com.torderio.android.core.BaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.listener.ChatScrollListener;
import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.LetterAvatarHelper;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.LetterAvatarBuilder;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class LeaderboardDialog extends BaseDialog implements DialogInterface.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener, ChatScrollListener.ScrollListener {

    /**
     * Passed as the first argument of each apiClient request, and used as the log tag by the board
     * listeners.
     */
    static final String TAG = LeaderboardDialog.class.getSimpleName();
    /**
     * onLoadMore compares the count of the last page with this value, and only an equal count
     * leads to another page request.
     */
    private static final int PAGE_SIZE = 20;
    private static final String RANK_FORMAT = "%1$d.";
    private static final String SCORE_FORMAT = "%1$d %2$s";
    private static final String BACKGROUND_COLOR = "#f4f4f6";
    private static final String DIVIDER_COLOR = "#e8eaf1";
    private static final String TEXT_COLOR_DARK = "#292F33";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_DATA = "data";

    // UI Components
    private ImageView backButton;
    /**
     * These header views are assigned in createView and rewritten by PlayersBoardListener and
     * FriendsBoardListener on each successful board reply.
     */
    ImageView rankIcon;
    CircularNetworkImageView avatar;
    /**
     * The tab's label is its state. The "friends" text means the overall board is showing and a
     * tap loads friends; the "overall" text means the reverse. The tab is disabled while a board
     * request is pending and while the board list is showing.
     */
    TextView friendsTab;
    TextView rankText;
    TextView nameText;
    TextView pointsText;
    TextView footerText;

    // List and progress
    ListView listView;
    ProgressBar progressBar;

    // State variables
    View headerView;
    /**
     * Both counts hold the "count" field of the last players page and the last friends page, set
     * by the listeners and read by onLoadMore.
     */
    int playerCount;
    int friendsCount;

    String boardId;          // ID of board, leaderboardId
    String playersCursor;    // Cursor to load player's leaderboard
    String friendsCursor;    // Cursor to load friend's leaderboard
    /**
     * Each adapter keeps the list it was built with in onActivityCreated, so these lists are
     * cleared and appended to, never reassigned.
     */
    ArrayList<Leaderboard> leaderboards;
    ArrayList<PlayerScore> playerScores;
    ArrayList<PlayerScore> friendScores;
    LeaderboardAdapter leaderboardAdapter;
    PlayerScoreAdapter playerAdapter;
    PlayerScoreAdapter friendsAdapter;
    LetterAvatarHelper letterAvatarHelper;
    /**
     * Side of the header avatar in pixels (64dp), set in createView. loadAvatar sizes letter
     * avatars with it, so it needs createView to have run.
     */
    int avatarSize;

    /**
     * Each listener object is created once per dialog and passed on every request of its kind, so
     * the replies for all pages go through the same instance.
     */
    private Response.Listener<JSONObject> leaderboardsListener = new LeaderboardListListener(this);

    /**
     * Unlike the board error listeners, this one leaves the friends tab disabled, since no board
     * is open yet.
     */
    private Response.ErrorListener leaderboardsErrorListener = new Response.ErrorListener() {

        @Override
        public final void onErrorResponse(VolleyError error) {
            Logger.log(context, "Get list board request error!");
            error.printStackTrace();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            showEmptyMessage(resourceManager.getStringByKey("request_error", language));
        }
    };

    Response.Listener<JSONObject> playersListener = new PlayersBoardListener(this);
    /**
     * Enables the tab that onClick disabled and swaps the spinner for the list and an error
     * message; playerScores is left as it was.
     */
    Response.ErrorListener playersErrorListener = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
            Logger.log(context, "Get board of players error");
            error.printStackTrace();
            friendsTab.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            showEmptyMessage(resourceManager.getStringByKey("request_error", language));
        }
    };
    // Listeners for the friends board
    private Response.Listener<JSONObject> friendsListener = new FriendsBoardListener(this);
    /**
     * Gives friends-board requests the same recovery as playersErrorListener.
     */
    private Response.ErrorListener friendsErrorListener = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
            Logger.log(context, "Get board of friends error");
            error.printStackTrace();
            friendsTab.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            showEmptyMessage(resourceManager.getStringByKey("request_error", language));
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before any reply can reach loadAvatar, which picks letter colors through it.
        this.letterAvatarHelper = LetterAvatarHelper.DEFAULT;
    }

    public static LeaderboardDialog newInstance() {
        LeaderboardDialog frag = new LeaderboardDialog();
        return frag;
    }

    /**
     * Builds the whole tree in code: the back button at the top left, the friends tab at the top
     * right, a 1dp divider under the back button, and a white body below the divider that holds a
     * centred spinner and the list. The header row built here is attached to the list and kept in
     * headerView so it can be removed and added back later.
     */
    @Override
    protected final View createView() {
        // Calculate sizes
        int backButtonWidth = DisplayUtils.dpToPx(context, 48.0F);
        int backButtonHeight = DisplayUtils.dpToPx(context, 36.0F);
        int margin = DisplayUtils.dpToPx(context, 8.0F);

        // Create root layout
        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Create back button
        backButton = new ImageView(context);
        // Ids are needed because other views are placed relative to this one through
        // RelativeLayout rules.
        ViewUtils.generateId(backButton);
        ViewUtils.setImage(backButton, resourceManager, "btn_menu_close.png");
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(backButtonWidth, backButtonHeight);
        backButtonParams.setMargins(margin, margin, 0, 0);
        backButton.setLayoutParams(backButtonParams);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        // Create friends tab
        friendsTab = new TextView(context);
        ViewUtils.generateId(friendsTab);
        // A gray rounded rectangle under a white one, which gives the tab a thin border.
        Drawable background = createRoundedBackground();
        ViewUtils.setBackground(friendsTab, background);
        friendsTab.setText(resourceManager.getStringByKey("friends", language));
        friendsTab.setTextSize(12);
        friendsTab.setTextColor(Color.parseColor("#8e8e93"));
        friendsTab.setTypeface(friendsTab.getTypeface(), Typeface.BOLD);
        friendsTab.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams friendsTabParams = new RelativeLayout.LayoutParams(backButtonWidth, backButtonHeight);
        friendsTabParams.setMargins(0, margin, margin, 0);
        friendsTabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        friendsTab.setLayoutParams(friendsTabParams);
        friendsTab.setClickable(true);
        friendsTab.setOnClickListener(this);

        // Create divider
        View divider = new View(context);
        ViewUtils.generateId(divider);
        divider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 1.0F));
        dividerParams.setMargins(0, margin, 0, 0);
        dividerParams.addRule(RelativeLayout.BELOW, backButton.getId());
        divider.setLayoutParams(dividerParams);

        // Create body layout
        RelativeLayout bodyLayout = new RelativeLayout(context);
        bodyLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bodyLayoutParams.addRule(RelativeLayout.BELOW, divider.getId());
        bodyLayout.setLayoutParams(bodyLayoutParams);

        // Create progress bar
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(context, 24.0F), DisplayUtils.dpToPx(context, 24.0F));
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);
        // The spinner shows and the list stays hidden until the first reply; the listeners reverse
        // both.
        progressBar.setVisibility(View.VISIBLE);

        // Header sizes
        avatarSize = DisplayUtils.dpToPx(context, 64.0F);
        int padding = DisplayUtils.dpToPx(context, 8.0F);

        // Create header view
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView meLabel = new TextView(context);
        ViewUtils.generateId(meLabel);
        meLabel.setText(resourceManager.getStringByKey("me", language));
        meLabel.setTextSize(14);
        meLabel.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        meLabel.setPadding(padding, padding, padding, padding);
        meLabel.setGravity(Gravity.CENTER_VERTICAL);
        meLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Create player info layout
        RelativeLayout playerInfoLayout = new RelativeLayout(context);
        playerInfoLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Create rank icon
        rankIcon = new ImageView(context);
        ViewUtils.generateId(rankIcon);
        RelativeLayout.LayoutParams rankIconParams = new RelativeLayout.LayoutParams(avatarSize / 2, avatarSize / 2);
        rankIconParams.setMargins(padding, 0, 0, 0);
        rankIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rankIcon.setLayoutParams(rankIconParams);

        // Create rank text
        rankText = new TextView(context);
        ViewUtils.generateId(rankText);
        rankText.setTextSize(13);
        rankText.setTextColor(Color.WHITE);
        rankText.setGravity(Gravity.CENTER);
        // rankText has the same size, margin and centring as rankIcon and no rule relative to it,
        // so both occupy one spot. Because it is added later, the text draws over the medal image.
        // With avatarSize at 64dp, each view is 32dp square.
        RelativeLayout.LayoutParams rankTextParams = new RelativeLayout.LayoutParams(avatarSize / 2, avatarSize / 2);
        rankTextParams.setMargins(padding, 0, 0, 0);
        rankTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rankText.setLayoutParams(rankTextParams);

        // Create avatar
        avatar = new CircularNetworkImageView(context);
        ViewUtils.generateId(avatar);
        avatar.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
        // The avatar is placed to the right of rankIcon. An INVISIBLE icon still keeps its space,
        // so the avatar does not move when the listeners hide the icon.
        avatarParams.addRule(RelativeLayout.RIGHT_OF, rankIcon.getId());
        avatar.setLayoutParams(avatarParams);
        // This default image shows until a URL loads, and again if loading fails, unless
        // loadAvatar replaces it with a letter avatar.
        avatar.setDefaultImage(AppUtils.toBitmap(resourceManager.getImageByName("com_torderio_default_avatar.png").toString()));
        avatar.setErrorImage(AppUtils.toBitmap(resourceManager.getImageByName("com_torderio_default_avatar.png").toString()));

        // Create name and points for the player
        nameText = new TextView(context);
        ViewUtils.generateId(nameText);
        nameText.setGravity(Gravity.BOTTOM);
        nameText.setTextSize(14);
        nameText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
        // The name and points lines are each half the avatar's height and stacked, so together
        // they match it; bottom gravity keeps the name close to the points line.
        RelativeLayout.LayoutParams nameTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, avatarSize / 2);
        nameTextParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        nameText.setLayoutParams(nameTextParams);
        pointsText = new TextView(context);
        ViewUtils.generateId(pointsText);
        pointsText.setTextSize(14);
        pointsText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        RelativeLayout.LayoutParams pointsTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, avatarSize / 2);
        pointsTextParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        pointsTextParams.addRule(RelativeLayout.BELOW, nameText.getId());
        pointsText.setLayoutParams(pointsTextParams);

        // Create divider
        View rankDivider = new View(context);
        rankDivider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
        RelativeLayout.LayoutParams rankDividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 1.0F));
        // The divider lines up with the avatar's bottom edge and runs from the avatar to the right
        // edge.
        rankDividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, avatar.getId());
        rankDividerParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        rankDivider.setLayoutParams(rankDividerParams);

        // Create footer text
        footerText = new TextView(context);
        footerText.setTextSize(14);
        footerText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        footerText.setGravity(Gravity.CENTER_VERTICAL);
        footerText.setPadding(padding, padding, padding, padding);
        footerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Add views to layout
        playerInfoLayout.addView(rankIcon);
        playerInfoLayout.addView(rankText);
        playerInfoLayout.addView(avatar);
        playerInfoLayout.addView(nameText);
        playerInfoLayout.addView(pointsText);
        playerInfoLayout.addView(rankDivider);

        headerLayout.addView(meLabel);
        headerLayout.addView(playerInfoLayout);
        headerLayout.addView(footerText);

        // Set header view
        this.headerView = headerLayout;
        // AbsListView.LayoutParams is needed because the header becomes a list row.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerView.setOnClickListener(null);

        // Create list view
        listView = new ListView(context);
        ViewUtils.generateId(listView);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setVisibility(View.INVISIBLE);
        // The header is added before any adapter is set, so while it stays attached ListView wraps
        // each adapter in a HeaderViewListAdapter; onLoadMore casts on that basis.
        listView.addHeaderView(headerView);
        RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listLayoutParams);
        listView.setOnItemClickListener(this);
        // ChatScrollListener calls back into onLoadMore through the ScrollListener interface this
        // class implements.
        listView.setOnScrollListener(new ChatScrollListener(this));

        // Add views to body layout
        bodyLayout.addView(progressBar);
        bodyLayout.addView(listView);

        // Add views to root layout
        rootLayout.addView(backButton);
        rootLayout.addView(friendsTab);
        rootLayout.addView(divider);
        rootLayout.addView(bodyLayout);

        return rootLayout;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize state
        this.playersCursor = "";
        this.friendsCursor = "";
        this.leaderboards = new ArrayList<>();
        this.playerScores = new ArrayList<>();
        this.friendScores = new ArrayList<>();
        this.leaderboardAdapter = new LeaderboardAdapter(context, leaderboards);
        this.playerAdapter = new PlayerScoreAdapter(context, playerScores);
        this.friendsAdapter = new PlayerScoreAdapter(context, friendScores);

        // Set listeners
        getDialog().setOnKeyListener(this);
        ViewUtils.setImage(headerImage, resourceManager, "head_leaderboard.png");
        // The tab stays disabled until a board reply arrives.
        friendsTab.setEnabled(false);

        // Load leaderboards
        apiClient.getLeaderboards(TAG, leaderboardsListener, leaderboardsErrorListener);
        apiClient.trackScreen("leaderboard");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posts a FinishTordeRioActivity event on the default EventBus on each dismissal, whether
        // it comes from the back button, the back key or anywhere else.
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    // Click listener for back and friends
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            dismiss();
            return;
        }
        
        if (v == friendsTab) {
            // The label decides the direction. It is compared with the localized strings, so it
            // must always be set from the same resource keys.
            if (friendsTab.getText().equals(resourceManager.getStringByKey("friends", language))) {
                // Switch from Player tab to Friend tab
                friendsTab.setText(resourceManager.getStringByKey("overall", language));
                friendsTab.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);

                // An old empty message is taken out of the body so it does not stay over the new
                // board.
                if (listView.getEmptyView() != null) {
                    ((ViewGroup) listView.getParent()).removeView(listView.getEmptyView());
                }

                // The friends board restarts at its first page. The "month" and "desc" arguments
                // are the same for every board request in this class.
                friendsCursor = "";
                friendScores.clear();
                // The header is still attached, so the new adapter is wrapped with it.
                listView.setAdapter(friendsAdapter);
                apiClient.getFriendsBoard(TAG, boardId, "month", "desc", friendsCursor, friendsListener, friendsErrorListener);
                apiClient.trackEvent("board_friend");
            } else if (friendsTab.getText().equals(resourceManager.getStringByKey("overall", language))) {
                // Switch from Friend tab to Player tab
                friendsTab.setText(resourceManager.getStringByKey("friends", language));
                friendsTab.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);

                if (listView.getEmptyView() != null) {
                    ((ViewGroup) listView.getParent()).removeView(listView.getEmptyView());
                }

                // Mirrors the friends branch for the overall board.
                playersCursor = "";
                playerScores.clear();
                listView.setAdapter(playerAdapter);
                apiClient.getPlayersBoard(TAG, boardId, "month", "desc", playersCursor, playersListener, playersErrorListener);
                apiClient.trackEvent("board_player");
            }
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the header is removed, getAdapter returns leaderboardAdapter itself and position
        // indexes leaderboards directly, so tapping the third row opens leaderboards.get(2).
        if (listView.getAdapter() == leaderboardAdapter) {
            // Handle leaderboard selection
            listView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            boardId = leaderboards.get(position).getId();
            // The point type is stored on the session so that the listeners print it after each
            // score.
            session.setPointType(leaderboards.get(position).getPointType());
            // A board opened after another starts from its own first page, on the overall tab.
            playersCursor = "";
            playerScores.clear();
            friendsTab.setText(resourceManager.getStringByKey("friends", language));
            // The adapter is dropped before addHeaderView and set again afterwards, so the header
            // is attached by the time playerAdapter is wrapped.
            listView.setAdapter(null);
            listView.addHeaderView(headerView);
            listView.setAdapter(playerAdapter);
            apiClient.getPlayersBoard(TAG, boardId, "month", "desc", playersCursor, playersListener, playersErrorListener);
        } else {
            // Handle player selection
            if (AppUtils.isAppInstalled(context, "com.appota.torderio")) {
                // getItemAtPosition goes through the header wrapper, so position counts the header
                // row as position 0.
                PlayerScore playerScore = (PlayerScore) parent.getItemAtPosition(position);
                try {
                    String uri;
                    // A player with an aliasId gets an alias link that carries the caller's id as
                    // userId; any other player gets a user link with the player's userId and the
                    // caller's id as meId. Each value goes through Uri.encode, so a display name
                    // such as "Sam & Jo" becomes "Sam%20%26%20Jo" and cannot break the query.
                    if (!TextUtils.isEmpty(playerScore.getAliasId())) {
                        uri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
                                Uri.encode(playerScore.getAliasId()),
                                Uri.encode(playerScore.getDisplayName()),
                                Uri.encode(AppUtils.getAccessToken(context)),
                                Uri.encode(String.valueOf(session.getUserId())));
                    } else {
                        uri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
                                Uri.encode(playerScore.getUserId()),
                                Uri.encode(playerScore.getDisplayName()),
                                Uri.encode(AppUtils.getAccessToken(context)),
                                Uri.encode(String.valueOf(session.getUserId())));
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    // setPackage limits the view intent to the named package.
                    intent.setPackage("com.appota.torderio");
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.openStore(context);
            }
        }
    }

    // Loads the next page only when the last page was full
    @Override
    public final void onLoadMore() {
        if (listView.getAdapter() == leaderboardAdapter) {
            // The board list has no page to load, so this branch only logs.
            Logger.log("lv.getAdapter() == boardAdapter");
        } else if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == playerAdapter) {
            // For example, a last page of 20 rows sends the stored cursor to fetch the next page,
            // while a last page of 12 rows loads nothing more.
            if (playerCount == PAGE_SIZE) {
                apiClient.getPlayersBoard(TAG, boardId, "month", "desc", playersCursor, playersListener, playersErrorListener);
            }
        } else if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == friendsAdapter) {
            if (friendsCount == PAGE_SIZE) {
                apiClient.getFriendsBoard(TAG, boardId, "month", "desc", friendsCursor, friendsListener, friendsErrorListener);
            }
        }
    }

    // Back goes from a board to the board list, or closes the dialog
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acts only when the key is released, so one press goes back once; the press itself
        // returns false and is not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
            if (listView.getAdapter() == leaderboardAdapter) {
                dismiss();
            } else if (leaderboards.size() == 1) {
                dismiss();
            } else {
                // The header is removed so that board positions match leaderboards indexes again
                // in onItemClick. The tab is disabled again until a board is open.
                listView.removeHeaderView(headerView);
                listView.setAdapter(leaderboardAdapter);
                friendsTab.setEnabled(false);
            }
            return true;
        }
        return false;
    }

    void showEmptyMessage(String message) {
        // A new TextView is made on each call, and any earlier empty view is removed from the
        // list's parent first, so messages do not pile up in the body. ListView shows the empty
        // view in its place whenever its adapter has no items.
        TextView emptyView = new TextView(context);
        emptyView.setText(message);
        emptyView.setTextColor(Color.parseColor("#8e8e93"));
        emptyView.setGravity(Gravity.CENTER);
        if (listView.getEmptyView() != null) {
            ((ViewGroup) listView.getParent()).removeView(listView.getEmptyView());
        }
        ((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
    }

    private Drawable createRoundedBackground() {
        int strokeWidth = DisplayUtils.dpToPx(context, 1.0F);
        int cornerRadius = DisplayUtils.dpToPx(context, 3.0F);
        // Each array holds eight values, an x and a y radius for each of the four corners, all
        // 3dp.
        RoundRectShape rr = new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(Color.parseColor("#d8d8d8"));
        // This 1dp padding makes LayerDrawable inset the white layer by 1dp, which leaves a gray
        // border around it.
        drawable.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);

        RoundRectShape rr1 = new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
        ShapeDrawable drawable1 = new ShapeDrawable(rr1);
        drawable1.getPaint().setColor(Color.WHITE);

        Drawable[] layers = new Drawable[2];
        layers[0] = drawable;
        layers[1] = drawable1;
        return new LayerDrawable(layers);
    }

    // Create and setup header view
    private View createHeaderView() {
        avatarSize = DisplayUtils.dpToPx(context, 64.0F);
        int padding = DisplayUtils.dpToPx(context, 8.0F);

        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Me label
        TextView meLabel = new TextView(context);
        ViewUtils.generateId(meLabel);
        meLabel.setText(resourceManager.getStringByKey("me", language));
        meLabel.setTextSize(14);
        meLabel.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        meLabel.setPadding(padding, padding, padding, padding);
        meLabel.setGravity(Gravity.CENTER_VERTICAL);
        meLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Player info layout
        RelativeLayout playerInfoLayout = new RelativeLayout(context);
        playerInfoLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Rank icon
        rankIcon = new ImageView(context);
        ViewUtils.generateId(rankIcon);
        RelativeLayout.LayoutParams rankIconParams = new RelativeLayout.LayoutParams(avatarSize / 2, avatarSize / 2);
        rankIconParams.setMargins(padding, 0, 0, 0);
        rankIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rankIcon.setLayoutParams(rankIconParams);

        // Rank text
        rankText = new TextView(context);
        ViewUtils.generateId(rankText);
        rankText.setTextSize(13);
        rankText.setTextColor(Color.WHITE);
        rankText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rankTextParams = new RelativeLayout.LayoutParams(avatarSize / 2, avatarSize / 2);
        rankTextParams.setMargins(padding, 0, 0, 0);
        rankTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rankText.setLayoutParams(rankTextParams);

        // Avatar
        avatar = new CircularNetworkImageView(context);
        ViewUtils.generateId(avatar);
        avatar.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.addRule(RelativeLayout.RIGHT_OF, rankIcon.getId());
        avatar.setLayoutParams(avatarParams);
        avatar.setDefaultImage(AppUtils.toBitmap(resourceManager.getImageByName("com_torderio_default_avatar.png").toString()));
        avatar.setErrorImage(AppUtils.toBitmap(resourceManager.getImageByName("com_torderio_default_avatar.png").toString()));

        // Name text
        nameText = new TextView(context);
        ViewUtils.generateId(nameText);
        nameText.setGravity(Gravity.BOTTOM);
        nameText.setTextSize(14);
        nameText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
        RelativeLayout.LayoutParams nameTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, avatarSize / 2);
        nameTextParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        nameText.setLayoutParams(nameTextParams);

        // Points text
        pointsText = new TextView(context);
        ViewUtils.generateId(pointsText);
        pointsText.setTextSize(14);
        pointsText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        RelativeLayout.LayoutParams pointsTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, avatarSize / 2);
        pointsTextParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        pointsTextParams.addRule(RelativeLayout.BELOW, nameText.getId());
        pointsText.setLayoutParams(pointsTextParams);

        // Rank divider
        View rankDivider = new View(context);
        rankDivider.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
        RelativeLayout.LayoutParams rankDividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 1.0F));
        rankDividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, avatar.getId());
        rankDividerParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        rankDivider.setLayoutParams(rankDividerParams);

        // Footer text
        footerText = new TextView(context);
        footerText.setTextSize(14);
        footerText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
        footerText.setGravity(Gravity.CENTER_VERTICAL);
        footerText.setPadding(padding, padding, padding, padding);
        footerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Layout assembly
        playerInfoLayout.addView(rankIcon);
        playerInfoLayout.addView(rankText);
        playerInfoLayout.addView(avatar);
        playerInfoLayout.addView(nameText);
        playerInfoLayout.addView(pointsText);
        playerInfoLayout.addView(rankDivider);

        headerLayout.addView(meLabel);
        headerLayout.addView(playerInfoLayout);
        headerLayout.addView(footerText);

        return headerLayout;
    }

    void loadAvatar(String avatarUrl, String displayName, CircularNetworkImageView playerAvatar) {
        // With a null or empty URL, a round letter avatar replaces both the default and the error
        // image. A name such as "river" gives "R", a missing name gives "A", and
        // letterAvatarHelper picks the color for that letter.
        if (avatarUrl == null || TextUtils.isEmpty(avatarUrl)) {
            // Letter avatar as placeholder when no avatar URL is known
            String letter = "A";
            if (displayName != null && !TextUtils.isEmpty(displayName)) {
                letter = displayName.substring(0, 1).toUpperCase();
            }
            LetterAvatarBuilder builder = LetterAvatarBuilder.builder()
                    .beginConfig()
                    .width(avatarSize)
                    .height(avatarSize)
                    .endConfig()
                    .buildRound(letter, letterAvatarHelper.getColor(letter));
            playerAvatar.setDefaultImage((AppUtils.toBitmap(builder)));
            playerAvatar.setErrorImage((AppUtils.toBitmap(builder)));
        }
        // setImageUrl runs in both cases with the URL as given. When a URL is present, whatever
        // default and error images were set before stay in place.
        playerAvatar.setImageUrl(avatarUrl, RequestQueueHolder.getImageLoader());
    }
}
