/*
 * Drives the leaderboard dialog under Robolectric against a stub server that each test starts and
 * stops, and reads the dialog's views, adapters and score lists directly. open() asks the SDK to
 * show the leaderboards, takes the activity that starts, runs its pending fragment transaction to
 * find the dialog, and waits for the board list to load. openBoard() and the other helpers then
 * act on that dialog, so open() must run before them. Tests shape the server's answers by editing
 * server.data before opening, or by submitting scores through the SDK and waiting until the server
 * holds them.
 */
package com.torderio.android.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.torderio.android.TestSupport;
import com.torderio.android.core.FloatingButton;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Helpers store what they open in the fields below, so each step acts on the latest screen and
 * dialog that open() found; JUnit makes a new instance for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardDialogTest {
    /**
     * Tests edit server.data, a JSONObject, to shape the answers before open(), and read its
     * "scores" array to know when a submitted score has been stored.
     */
    private StubServer server;
    private Activity game;
    private TordeRioActivity screen;
    /**
     * Tests read this fragment's views and lists directly, so those members must stay visible to
     * this package.
     */
    private LeaderboardDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        game = TestSupport.signIn("LEADERBOARD");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the leaderboards as the game does and waits for the board list's response. */
    private void open() {
        TordeRioSDK.getInstance().showLeaderBoard();
        screen = TestSupport.startedActivity(game, TordeRioActivity.class);
        // The dialog's add transaction may still be pending when the activity has started, so
        // running it first lets findFragmentByTag see the fragment.
        screen.getFragmentManager().executePendingTransactions();
        dialog = (LeaderboardDialog) screen.getFragmentManager().findFragmentByTag("LeaderboardDialog");
        // The progress bar goes away whether the list loaded, came back empty or failed;
        // boardListBranches relies on this when it reads the empty text right after open().
        TestSupport.waitUntil(() -> dialog.progressBar.getVisibility() == View.GONE);
    }

    /** Taps the board at this position and waits for its first page. */
    private void openBoard(int position) {
        // The row view is null and the id repeats the position; position 0 is the first board,
        // since the board list has no header.
        dialog.listView.performItemClick(null, position, position);
        // The friends tab is disabled while a page loads (friendsTabSwitchesBoards checks this),
        // so waiting on both the tab and the progress bar means the board's first page and header
        // are in place.
        TestSupport.waitUntil(() -> dialog.friendsTab.isEnabled() && dialog.progressBar.getVisibility() == View.GONE);
    }

    private String emptyText() {
        // The list's empty view is a TextView that carries the status message when there is
        // nothing to show.
        return ((TextView) dialog.listView.getEmptyView()).getText().toString();
    }

    /**
     * Flattens a row into text, depth first, adding each TextView's text followed by '|'; other
     * views add nothing, so rank "1", name "Minh Pham" and points "9800 points" give "1|Minh
     * Pham|9800 points|".
     */
    private static String rowText(View view) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(rowText(((ViewGroup) view).getChildAt(i)));
        }
        return view instanceof TextView ? text.append(((TextView) view).getText()).append('|').toString() : text.toString();
    }

    private void pressBack() {
        // A Dialog acts on back only on the up event of a back key it saw go down, so both events
        // are sent.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitUntil(() -> true);
    }

    private void scrollToEnd() {
        // Once the list is wrapped in a HeaderViewListAdapter, getCount() includes headers and
        // footers, so this selects the very last item the list reports.
        dialog.listView.setSelection(dialog.listView.getCount() - 1);
        TestSupport.waitUntil(() -> true);
    }

    @Test
    public void listsTheGamesBoards() {
        open();

        // The board list uses its adapter directly, with no header wrapped around it, unlike the
        // player and friend lists.
        assertSame(dialog.leaderboardAdapter, dialog.listView.getAdapter());
        assertEquals(3, dialog.listView.getCount());
        assertEquals("Weekly race|", rowText(dialog.leaderboardAdapter.getView(0, null, dialog.listView)));
        assertEquals("Coins collected|", rowText(dialog.leaderboardAdapter.getView(1, null, dialog.listView)));
    }

    @Test
    public void boardListBranches() throws Exception {
        // Removing index 2 before index 1 keeps each index pointing at the intended entry, which
        // leaves only the first board.
        server.data.getJSONArray("leaderboards").remove(2);
        server.data.getJSONArray("leaderboards").remove(1);
        open();
        // With a single board the dialog skips the list and opens that board at once, so the
        // adapter is already the wrapped player list.
        assertSame(dialog.playerAdapter, ((HeaderViewListAdapter) dialog.listView.getAdapter()).getWrappedAdapter());
        assertEquals(20, dialog.playerScores.size());
        // Back from a board opened this way has no list to return to, so it closes the screen.
        pressBack();
        assertTrue(screen.isFinishing());

        server.data.getJSONArray("leaderboards").remove(0);
        open();
        assertEquals("No leaderboard available", emptyText());
        dialog.dismiss();

        // With the key gone altogether the reply counts as a failed request, which shows a
        // different message than an empty array.
        server.data.remove("leaderboards");
        open();
        assertEquals("Request error, please try again", emptyText());
    }

    @Test
    public void boardListsItsPlayersWithTheSubmittedScore() throws Exception {
        TordeRioSDK.getInstance().submitScore("lb1", 5000);
        // 28 is the stub's score count once this score is stored, so the wait ends when the server
        // holds it.
        TestSupport.waitUntil(() -> server.data.optJSONArray("scores").length() == 28);
        open();
        openBoard(0);

        // The header row is labelled "Me" and shows the player's own rank, name and points.
        assertEquals("Me", ((TextView) ((ViewGroup) dialog.headerView).getChildAt(0)).getText());
        // Rank 15 is shown with a trailing dot and no icon; rank 1 below is shown as a bare number
        // with the icon visible.
        assertEquals("15.", dialog.rankText.getText().toString());
        assertEquals(View.INVISIBLE, dialog.rankIcon.getVisibility());
        assertEquals("Linh Tran", dialog.nameText.getText().toString());
        assertEquals("5000 points", dialog.pointsText.getText().toString());
        assertEquals("Overall", dialog.footerText.getText().toString());
        assertEquals("1|Minh Pham|9800 points|", rowText(dialog.playerAdapter.getView(0, null, dialog.listView)));
        assertEquals("15.|Linh Tran|5000 points|", rowText(dialog.playerAdapter.getView(14, null, dialog.listView)));
        assertEquals(20, dialog.playerScores.size());

        // 9900 beats the top score of 9800, so once the board is opened again the player ranks
        // first.
        TordeRioSDK.getInstance().submitScore("lb1", 9900);
        TestSupport.waitUntil(() -> server.data.optJSONArray("scores").length() == 29);
        // Going back to the list and opening the board again reloads the page and the header with
        // the new score.
        pressBack();
        openBoard(0);
        assertEquals("1", dialog.rankText.getText().toString());
        assertEquals(View.VISIBLE, dialog.rankIcon.getVisibility());
        assertEquals("1|Linh Tran|9900 points|", rowText(dialog.playerAdapter.getView(0, null, dialog.listView)));
        assertEquals(20, dialog.playerScores.size());

        // Renames the player shown in the header; each tab switch below must fetch the header
        // again to show it, and the percent sign checks that the name appears exactly as stored.
        StubServer.find(server.data.getJSONArray("users"), "userId", "u1").put("fullname", "Linh 100% Tran");
        // Two clicks: the first shows friends, the second returns to the overall board.
        for (int tab = 0; tab < 2; tab++) {
            dialog.friendsTab.performClick();
            TestSupport.waitUntil(() -> dialog.friendsTab.isEnabled());
            assertEquals("Linh 100% Tran", dialog.nameText.getText().toString());
        }
    }

    @Test
    public void boardsWithoutScores() {
        // The score goes to lb1 only, so the second board, at index 1, has none from this player.
        TordeRioSDK.getInstance().submitScore("lb1", 9900);
        TestSupport.waitUntil(() -> server.data.optJSONArray("scores").length() == 28);
        open();
        openBoard(1);
        // A player without a score on the board shows 0 in that board's unit, and the rank is
        // hidden.
        assertEquals("0 coins", dialog.pointsText.getText().toString());
        assertEquals(View.INVISIBLE, dialog.rankText.getVisibility());
        assertEquals("Minh Pham", dialog.playerScores.get(1).getDisplayName());

        pressBack();
        openBoard(0);
        assertEquals(View.VISIBLE, dialog.rankText.getVisibility());
        assertEquals("1", dialog.rankText.getText().toString());

        pressBack();
        // The third board has no scores at all: the list is empty and the footer ends with the
        // no-score message.
        openBoard(2);
        assertTrue(dialog.playerScores.isEmpty());
        assertTrue(dialog.footerText.getText().toString().endsWith("Have no score of player"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnlyAfterAFullPage() {
        open();
        openBoard(0);
        assertEquals(20, dialog.playerScores.size());

        scrollToEnd();
        // The scroll loads the next page, which holds only the 4 remaining scores, 24 in all.
        TestSupport.waitUntil(() -> dialog.playerScores.size() > 20);
        assertEquals(24, dialog.playerScores.size());
        assertEquals("Tam Dinh", dialog.playerScores.get(23).getDisplayName());

        // Since the last page came back with fewer than 20 rows, further scrolls to the end load
        // nothing more.
        for (int i = 0; i < 20; i++) {
            scrollToEnd();
        }
        assertEquals(24, dialog.playerScores.size());
    }

    @Test
    public void friendsTabSwitchesBoards() {
        open();
        openBoard(0);
        scrollToEnd();
        TestSupport.waitUntil(() -> dialog.playerScores.size() == 24);

        // The tab is disabled and relabelled at once, before the friends load; its label names the
        // other view, "Overall" while friends are shown.
        dialog.friendsTab.performClick();
        assertFalse(dialog.friendsTab.isEnabled());
        assertEquals("Overall", dialog.friendsTab.getText().toString());
        TestSupport.waitUntil(() -> dialog.friendsTab.isEnabled());
        // Friends come in their own adapter, ranked 1 and 2 among themselves.
        assertSame(dialog.friendsAdapter, ((HeaderViewListAdapter) dialog.listView.getAdapter()).getWrappedAdapter());
        assertEquals(2, dialog.friendScores.size());
        assertEquals("1|Minh Pham|9800 points|", rowText(dialog.friendsAdapter.getView(0, null, dialog.listView)));
        assertEquals("2|An Nguyen|8700 points|", rowText(dialog.friendsAdapter.getView(1, null, dialog.listView)));
        assertEquals("Friends", dialog.footerText.getText().toString());

        // Switching back reloads the overall board from its first page: 20 rows, not the 24 loaded
        // before.
        dialog.friendsTab.performClick();
        assertFalse(dialog.friendsTab.isEnabled());
        TestSupport.waitUntil(() -> dialog.friendsTab.isEnabled());
        assertEquals("Friends", dialog.friendsTab.getText().toString());
        assertSame(dialog.playerAdapter, ((HeaderViewListAdapter) dialog.listView.getAdapter()).getWrappedAdapter());
        assertEquals(20, dialog.playerScores.size());
    }

    @Test
    public void backGoesToTheBoardListThenCloses() {
        // The game's content view holds the floating button as its last child; it is hidden while
        // the leaderboard screen is open and shown again once that screen closes.
        ViewGroup content = game.findViewById(android.R.id.content);
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button instanceof FloatingButton);
        open();
        assertEquals(View.GONE, button.getVisibility());
        openBoard(0);

        // The first back only returns to the board list: touching the tab and scrolling there
        // leave the list in place and the screen open.
        pressBack();
        // The arguments are downTime 0, eventTime 0, the action, x 1, y 1 and metaState 0.
        dialog.friendsTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        dialog.friendsTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        scrollToEnd();
        assertSame(dialog.leaderboardAdapter, dialog.listView.getAdapter());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue(screen.isFinishing());
        assertEquals(View.VISIBLE, button.getVisibility());

        open();
        openBoard(1);
        ((ViewGroup) dialog.getView()).getChildAt(0).performClick();
        TestSupport.waitUntil(() -> screen.isFinishing());
    }

    @Test
    public void tappingAPlayerOpensTheTordeRioAppOrTheStore() {
        open();
        openBoard(0);
        // Position 0 is the header, so position 1 is the top row, Minh Pham (user u2).
        dialog.listView.performItemClick(null, 1, 0);
        // Without the TordeRio app installed, a tap opens the app's store page.
        assertEquals("market://details?id=com.appota.torderio", shadowOf(screen).getNextStartedActivity().getData().toString());

        TestSupport.installTordeRioApp();
        dialog.listView.performItemClick(null, 1, 0);
        Intent user = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.appota.torderio", user.getPackage());
        assertTrue(user.getData().toString().startsWith("torderio://user?userId=u2&displayName=Minh%20Pham&accessToken=tr-u1-"));
        // A row written under an alias links by aliasId instead of userId.
        dialog.listView.performItemClick(null, 2, 0);
        assertTrue(shadowOf(screen).getNextStartedActivity().getData().toString().startsWith("torderio://alias?aliasId=al5&displayName=Hoa%20Vu&"));
        // The three taps started exactly three activities and nothing more was queued.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
