/*
 * Robolectric tests for the SDK's chat screen: the tabbed header, the clan and player lists,
 * paging, search, empty and failed loads, and what tapping a row opens. Each test starts
 * StubServer through TestSupport, signs a game in with the CHAT dialog type, calls showChat, and
 * builds the TordeRioActivity that the SDK started. A page is found by the tag "chat_page_" plus
 * its position and is waited on until its list is visible. The lists carry one extra row ahead of
 * the data, so data row n is list position n + 1 everywhere here.
 */
package com.torderio.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.TestSupport;
import com.torderio.android.core.FloatingButton;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.model.Clan;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.stubs.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {
    private StubServer server;
    /**
     * game is the signed-in host activity and screen is the SDK's activity. Both are set by
     * openChat and showChat and are read by later steps and by wait lambdas.
     */
    private Activity game;
    private TordeRioActivity screen;

    @Before
    public void setUp() throws Exception {
        // startServer first clears the SDK's singletons and stored files, so each test starts
        // signed out against fresh server data.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs the game in, presses the SDK's chat and returns the chat screen once it is shown. */
    private ChatTabsFragment openChat() {
        game = TestSupport.signIn("CHAT");
        return showChat();
    }

    /**
     * Robolectric only records the activity that showChat starts. The activity is built from that
     * intent here, and the wait covers the CHAT fragment being added asynchronously.
     */
    private ChatTabsFragment showChat() {
        TordeRioSDK.getInstance().showChat();
        screen = TestSupport.startedActivity(game, TordeRioActivity.class);
        TestSupport.waitUntil(() -> screen.getFragmentManager().findFragmentByTag("CHAT") != null);
        return (ChatTabsFragment) screen.getFragmentManager().findFragmentByTag("CHAT");
    }

    private static ViewPager pager(ChatTabsFragment tabs) {
        // The chat root's child 2 is the pager. It comes after the back image (child 0) and the
        // tab strip (child 1), as chatShowsTabsPagerAndBackClosesIt checks.
        return (ViewPager) ((ViewGroup) tabs.getView()).getChildAt(2);
    }

    /** The list fragment of this page, once its first response is shown. */
    @SuppressWarnings("unchecked")
    private static <T extends ChatBaseFragment> T page(ChatTabsFragment tabs, int position) {
        TestSupport.waitUntil(() -> {
            Fragment page = tabs.getChildFragmentManager().findFragmentByTag("chat_page_" + position);
            // A visible list means the page's first response has been shown. Waiting for the
            // fragment or its view alone could return before any data arrived.
            return page != null && page.getView() != null && listOf(page).getVisibility() == View.VISIBLE;
        });
        return (T) tabs.getChildFragmentManager().findFragmentByTag("chat_page_" + position);
    }

    private static ListView listOf(Fragment page) {
        // Only the two list fragment types are handled; any other page would fail the cast.
        return page instanceof ClanListFragment ? ((ClanListFragment) page).listView : ((PlayerListFragment) page).listView;
    }

    private static void search(ChatBaseFragment page, String text) {
        page.searchInput.setText(text);
        // Fires the keyboard's search action, as pressing search on the soft keyboard would.
        page.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Scrolls the list to its last row and waits for the list to reach the given length. */
    private static void scrollToEnd(ListView list, int rows) {
        // The wait counts data rows: the adapter count minus the one extra row. So waiting for 13
        // rows means waiting for a count of 14.
        list.setSelection(list.getCount() - 1);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() - 1 == rows);
    }

    private static void tap(ListView list, int row) {
        // Data row 0 is list position 1, and its id is 1 too.
        list.performItemClick(null, row + 1, row + 1);
    }

    @Test
    public void chatShowsTabsPagerAndBackClosesIt() {
        ChatTabsFragment tabs = openChat();
        ViewGroup root = (ViewGroup) tabs.getView();
        assertTrue(root.getChildAt(0) instanceof ImageView);
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) root.getChildAt(1);
        // Checks the vertical order: the back image is above the strip, and the strip is above the
        // pager.
        assertTrue(strip.getTop() >= root.getChildAt(0).getBottom() && pager(tabs).getTop() >= strip.getBottom());
        assertEquals("Clans", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Players", ((TextView) strip.getChildAt(1)).getText().toString());

        // Clicking the second tab moves the pager. Moving the pager back must then give the first
        // tab the selected colour.
        strip.getChildAt(1).performClick();
        assertEquals(1, pager(tabs).getCurrentItem());
        pager(tabs).setCurrentItem(0);
        assertEquals(0xff1d67f1, ((TextView) strip.getChildAt(0)).getCurrentTextColor());

        // Back finishes the SDK screen. The last child of the game's content must then be the
        // floating button, visible again.
        root.getChildAt(0).performClick();
        TestSupport.waitUntil(() -> screen.isFinishing());
        ViewGroup content = game.findViewById(android.R.id.content);
        TestSupport.waitUntil(() -> content.getChildAt(content.getChildCount() - 1).getVisibility() == View.VISIBLE);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof FloatingButton);
    }

    @Test
    public void clansArePagedAfterAFullPage() throws Exception {
        ClanListFragment clans = page(openChat(), 0);
        // The first request returns 10 clans. Scrolling to the end loads one more page, which
        // brings the total to 13.
        assertEquals(10, clans.clans.size());
        assertEquals("Dragon Riders", clans.clans.get(0).getName());
        scrollToEnd(clans.listView, 13);
        // the last page held 3 clans: no further page is asked for
        scrollToEnd(clans.listView, 13);
        assertEquals(13, clans.clans.size());
        // No toast at all means neither page load reported an error or an empty result.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsTellWhenThereIsNoneOrTheRequestFails() throws Exception {
        // Empty arrays for both lists make each page show its "none found" toast after its first
        // load.
        server.data.put("clans", new JSONArray()).put("chatPlayers", new JSONArray());
        ChatTabsFragment tabs = openChat();
        page(tabs, 0);
        page(tabs, 1);
        assertTrue(ShadowToast.showedToast("No clan found"));
        assertTrue(ShadowToast.showedToast("No player found"));

        ShadowToast.reset();
        screen.finish();
        // Nothing listens on loopback port 1, so every request fails and each page shows the
        // request-error toast.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        // The old screen is finished and a new one is shown, so both pages load again from
        // nothing.
        tabs = showChat();
        page(tabs, 0);
        page(tabs, 1);
        // Exactly two toasts, one per page. Empty results add none this time, since the requests
        // never return.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Request error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clanSearchListsMatchesOrTheListAgain() throws Exception {
        ClanListFragment clans = page(openChat(), 0);
        search(clans, "tiger");
        // The wait polls searchResults because the search response arrives asynchronously.
        TestSupport.waitUntil(() -> clans.searchResults.size() == 1);
        assertEquals("Silver Tigers", ((Clan) clans.listView.getItemAtPosition(1)).getName());
        search(clans, "nothing like it");
        TestSupport.waitUntil(() -> "No clan found".equals(ShadowToast.getTextOfLatestToast()));
        // An empty query brings back the 10 loaded clans at once: the assertion runs with no wait
        // for any response.
        search(clans, "");
        assertEquals(10, clans.listView.getAdapter().getCount() - 1);
        // The server keeps the events it was sent under "tracked". The search must have sent a
        // search_clan event.
        TestSupport.waitUntil(() -> String.valueOf(server.data.optJSONArray("tracked")).contains("\"search_clan\""));
    }

    @Test
    public void tappingAClanOpensItsConversationOrTheTorderioApp() {
        ClanListFragment clans = page(openChat(), 0);
        // The first clan opens the conversation dialog for its topic id and hides the list.
        // Dismissing the dialog shows the list again.
        tap(clans.listView, 0);
        TestSupport.waitUntil(() -> screen.getFragmentManager().findFragmentByTag("CONVERSATION") != null);
        DialogFragment conversation = (DialogFragment) screen.getFragmentManager().findFragmentByTag("CONVERSATION");
        assertEquals("c1", conversation.getArguments().getString("topicId"));
        assertTrue(clans.isHidden());
        conversation.dismiss();
        TestSupport.waitUntil(() -> !clans.isHidden() && clans.getView().getVisibility() == View.VISIBLE);

        // The second clan opens in the companion app. While that package is missing, its store
        // page is launched instead. Once the app is installed, the app itself is started with the
        // clan's id and name as query parameters.
        tap(clans.listView, 1);
        assertEquals(Uri.parse("market://details?id=com.appota.torderio"), shadowOf(screen).getNextStartedActivity().getData());

        TestSupport.installTordeRioApp();
        tap(clans.listView, 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TestSupport.TORDERIO_APP, intent.getPackage());
        assertEquals("c2", intent.getData().getQueryParameter("clanId"));
        assertEquals("Iron Wolves", intent.getData().getQueryParameter("clanName"));
    }

    @Test
    public void playersArePagedAfterAFullPage() {
        ChatTabsFragment tabs = openChat();
        // Switches to the players tab before waiting for page 1 to load.
        pager(tabs).setCurrentItem(1);
        PlayerListFragment players = page(tabs, 1);
        assertEquals(10, players.players.size());
        scrollToEnd(players.listView, 13);
        scrollToEnd(players.listView, 13);
        // Index 12 is the last of the 13 players, the third one from the second page.
        assertEquals("Phuc Ha", players.players.get(12).getFullname());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerSearchListsMatchesOrTheListAgain() throws Exception {
        PlayerListFragment players = page(openChat(), 1);
        search(players, "PHAM");
        TestSupport.waitUntil(() -> players.searchResults.size() == 1);
        // The single match is read from list position 1, the first data row.
        assertEquals("u2", ((ChatPlayer) players.listView.getItemAtPosition(1)).getUserId());
        search(players, "nobody");
        TestSupport.waitUntil(() -> "No player found".equals(ShadowToast.getTextOfLatestToast()));
        search(players, "");
        assertEquals(10, players.listView.getAdapter().getCount() - 1);
        TestSupport.waitUntil(() -> String.valueOf(server.data.optJSONArray("tracked")).contains("\"search_player\""));
    }

    @Test
    public void tappingAPlayerOpensAConversationByAliasElseByUser() {
        PlayerListFragment players = page(openChat(), 1);
        // The third player opens a conversation by aliasId with no userId. The first player opens
        // one by userId.
        tap(players.listView, 2);
        TestSupport.waitUntil(() -> screen.getFragmentManager().findFragmentByTag("CONVERSATION") != null);
        Bundle arguments = screen.getFragmentManager().findFragmentByTag("CONVERSATION").getArguments();
        assertEquals("a1", arguments.getString("aliasId"));
        assertNull(arguments.getString("userId"));

        tap(players.listView, 0);
        // The fragment is looked up by tag on every poll, so the wait sees the conversation opened
        // for this tap.
        TestSupport.waitUntil(() -> "u2".equals(screen.getFragmentManager().findFragmentByTag("CONVERSATION").getArguments().getString("userId")));
    }
}
