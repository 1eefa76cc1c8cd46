/*
 * Exercises the public SDK surface under Robolectric against a stub server: sign-in and the stored
 * session, the sign-in requirement for unsigned users, screen launching, score submission, user
 * info and friend list callbacks, logout, the floating button, destroy, and tracking fallbacks.
 * Each test starts from a fresh stub server and reads the results from SDK singletons, files
 * written by AppUtils, Robolectric shadows or the server's recorded data. The helpers find the
 * floating button among the activity's content views and flatten a dialog's text so tests can
 * match message strings.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torderio.android.TestSupport;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.Session;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.view.WelcomePopup;
import com.torderio.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TordeRioSDKTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only direct children of the content view are scanned; null means the SDK did not add the
     * button or destroy removed it.
     */
    private static FloatingButton floatingButton(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatingButton) {
                return (FloatingButton) content.getChildAt(i);
            }
        }
        return null;
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Depth-first walk that appends each TextView's text plus a newline, so contains checks can
     * match text inside any nested view of the dialog.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // The instanceof test sits in the loop condition, so leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void signInStartsTheSdk() throws Exception {
        Activity activity = TestSupport.signIn("CHAT", "LEADERBOARD");

        String stored = AppUtils.readFile(activity.getPackageName(), "session.tordeRio");
        // The session file holds the sign-in response, with the user id under
        // data.torderio.userId.
        assertEquals("u1", new JSONObject(stored).getJSONObject("data").getJSONObject("torderio").getString("userId"));
        assertTrue(Session.getInstance().isLoggedIn());
        boolean welcomed = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // OR-ed over every shown dialog, so one welcome popup naming the user is enough.
            welcomed |= dialog instanceof WelcomePopup && dialogText(dialog).contains("Linh Tran");
        }
        assertTrue(welcomed);
        DaoManager dao = DaoManager.getInstance(activity);
        assertTrue(dao.getImageDao().count() > 0);
        assertFalse(dao.getImageByName("ic_top1.png").isEmpty());
        // Polls until the Vietnamese lookup returns something other than the key itself, meaning
        // the downloaded strings are in the database.
        TestSupport.waitUntil(() -> !"request_error".equals(dao.getStringByKey("request_error", "vi")));
        assertEquals("Request error, please try again", dao.getStringByKey("request_error", "en"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        FloatingButton button = floatingButton(activity);
        // Child 1 of the button holds the menu items; with two features enabled there are three,
        // Home first and Leaderboard third.
        ViewGroup items = (ViewGroup) button.getChildAt(1);
        assertEquals(3, items.getChildCount());
        assertEquals("Home", ((TextView) items.getChildAt(0)).getText());
        assertEquals("Leaderboard", ((TextView) items.getChildAt(2)).getText());
    }

    @Test
    public void unsignedUserNeedsLoginFirst() {
        // The game session JSON has no TordeRio user data, so the SDK starts without a signed-in
        // session but still adds the button.
        Activity activity = TestSupport.startSdk("{\"email\":\"linh@example.com\",\"require_update_password\":true,"
                + "\"username\":\"linh\",\"access_token\":\"game-token\"}", "CHAT");

        assertFalse(Session.getInstance().isLoggedIn());
        assertNotNull(floatingButton(activity));
        TordeRioSDK sdk = TordeRioSDK.getInstance();
        for (Runnable show : new Runnable[]{sdk::showHome, sdk::showChat, sdk::showLeaderBoard}) {
            show.run();
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("You need login first"));
            ShadowDialog.getLatestDialog().dismiss();
            // Resetting the shadow dialogs makes the next iteration wait for a new MessageDialog
            // instead of matching the one just dismissed.
            ShadowDialog.reset();
        }
        // None of the three show calls may open a screen for an unsigned user.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showScreensStartTordeRioActivityAndHideTheButton() {
        Activity activity = TestSupport.signIn("CHAT", "LEADERBOARD");
        FloatingButton button = floatingButton(activity);

        TordeRioSDK.getInstance().showLeaderBoard();
        // Idling the main looper runs the work the SDK posted, so the started activity and the
        // button's visibility can be checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TordeRioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LEADERBOARD", started.getStringExtra("com.torderio.android.DialogType"));
        assertEquals(View.GONE, button.getVisibility());

        TordeRioSDK.getInstance().showHome();
        // Without the TordeRio app installed, Home opens a market link and finishes its activity,
        // after which the button is shown again.
        TordeRioActivity home = TestSupport.startedActivity(activity, TordeRioActivity.class);
        assertEquals("market://details?id=com.appota.torderio", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
        TestSupport.waitUntil(() -> button.getVisibility() == View.VISIBLE);

        TestSupport.installTordeRioApp();
        TordeRioSDK.getInstance().showHome();
        home = TestSupport.startedActivity(activity, TordeRioActivity.class);
        // Once the app is installed, Home launches that package instead of the market link.
        assertEquals(TestSupport.TORDERIO_APP, shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void submitScoreIsRecorded() throws Exception {
        TestSupport.signIn("LEADERBOARD");

        // The count before submitting gives the index of the new score, e.g. 3 existing scores
        // puts it at index 3.
        int scores = server.data.getJSONArray("scores").length();
        TordeRioSDK.getInstance().submitScore("lb1", 1500);

        TestSupport.waitUntil(() -> server.data.optJSONArray("scores").length() == scores + 1);
        JSONObject score = server.data.getJSONArray("scores").getJSONObject(scores);
        assertEquals("lb1", score.getString("leaderboardId"));
        assertEquals("u1", score.getString("userId"));
        assertEquals(1500, score.getDouble("score"), 0);
    }

    @Test
    public void userInfoAndFriendListReachTheCallbacks() throws Exception {
        TestSupport.signIn("CHAT");
        // Slot 0 holds the last success response and slot 1 the last error message; each slot is
        // cleared before it is reused so waitUntil sees only the new result.
        final String[] result = new String[2];
        TordeRioUserInfoCallback userInfo = new TordeRioUserInfoCallback() {
            @Override
            public void onGetUserInfoSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onGetUserInfoError(String message) {
                result[1] = message;
            }
        };
        TordeRioFriendListCallback friends = new TordeRioFriendListCallback() {
            @Override
            public void onGetFriendListSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onGetFriendListError(String message) {
                result[1] = message;
            }
        };

        TordeRioSDK.getInstance().getUserInfo(userInfo);
        TestSupport.waitUntil(() -> result[0] != null);
        assertEquals("Linh Tran", new JSONObject(result[0]).getJSONObject("data").getString("fullname"));
        result[0] = null;
        TordeRioSDK.getInstance().getFriendList(1, "g1", friends);
        TestSupport.waitUntil(() -> result[0] != null);
        assertEquals(2, new JSONObject(result[0]).getJSONObject("data").getJSONArray("friends").length());

        // A revoked token gives the server's message, while a stopped server gives the generic
        // request error.
        server.revokeToken(Session.getInstance().getAccessToken());
        TordeRioSDK.getInstance().getFriendList(1, "g1", friends);
        TestSupport.waitUntil(() -> result[1] != null);
        assertEquals("Access token is invalid", result[1]);

        result[1] = null;
        server.stop();
        TordeRioSDK.getInstance().getUserInfo(userInfo);
        TestSupport.waitUntil(() -> result[1] != null);
        assertEquals("Request error, please try again", result[1]);
    }

    @Test
    public void logoutClearsTheSessionAndARefusedOneShowsTheMessage() {
        Activity activity = TestSupport.signIn("CHAT");
        FloatingButton button = floatingButton(activity);
        TordeRioSDK.getInstance().logoutTordeRio();

        TestSupport.waitUntil(() -> !Session.getInstance().isLoggedIn());
        // Logout must empty both the session file and the tracking file.
        assertEquals("", AppUtils.readFile(activity.getPackageName(), "session.tordeRio"));
        assertEquals("", AppUtils.readFile(activity.getPackageName(), "track.tordeRio"));
        assertEquals(View.GONE, button.getVisibility());

        // Logging out with a token the server refuses shows its message prefixed with Error.
        Session.getInstance().setAccessToken("revoked-token");
        TordeRioSDK.getInstance().logoutTordeRio();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Error: Access token is invalid"));
    }

    @Test
    public void floatingButtonActsAndItsItemsOpenScreens() {
        Activity activity = TestSupport.signIn("CHAT", "LEADERBOARD");
        FloatingButton button = floatingButton(activity);
        View icon = button.getChildAt(0);
        View items = button.getChildAt(1);
        TordeRioSDK sdk = TordeRioSDK.getInstance();

        sdk.hideTordeRioButton();
        assertEquals(View.GONE, button.getVisibility());
        sdk.showTordeRioButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        // Sets the position before the drags so the moves can be checked from 40 against the
        // expected result.
        sdk.setTordeRioButtonPosition(40, 120);
        assertEquals(40f, button.getX(), 0);
        assertEquals(120f, button.getY(), 0);

        touch(icon, android.view.MotionEvent.ACTION_DOWN, 0, 0);
        touch(icon, android.view.MotionEvent.ACTION_MOVE, 100, 50);
        touch(icon, android.view.MotionEvent.ACTION_UP, 100, 50);
        // A drag of 100 in x moves the button from 40 to 140 and leaves the menu closed.
        assertEquals(140f, button.getX(), 0);
        assertEquals(View.GONE, items.getVisibility());
        sdk.setTordeRioButtonDraggable(false);
        touch(icon, android.view.MotionEvent.ACTION_DOWN, 0, 0);
        touch(icon, android.view.MotionEvent.ACTION_MOVE, 100, 50);
        touch(icon, android.view.MotionEvent.ACTION_UP, 100, 50);
        // With dragging off, the same gesture leaves x at 140 and acts as a tap, opening the menu.
        assertEquals(140f, button.getX(), 0);
        assertEquals(View.VISIBLE, items.getVisibility());

        ((ViewGroup) items).getChildAt(1).performClick();
        // Item 1, the one after Home, opens the chat screen.
        assertEquals("CHAT", shadowOf(activity).getNextStartedActivity().getStringExtra("com.torderio.android.DialogType"));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 with no meta state; only action and position matter
        // here.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void destroyRemovesTheButtonAndTheReceivers() throws Exception {
        Activity activity = TestSupport.signIn("CHAT");
        // The checkUser broadcast stores the user id in a private Session field, read back through
        // reflection.
        activity.sendBroadcast(new Intent("com.appota.torderio.checkUser").putExtra("userId", "tr-42"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("tr-42", tordeRioUserId());

        TordeRioSDK.getInstance().destroy();
        activity.sendBroadcast(new Intent("com.appota.torderio.checkUser").putExtra("userId", "tr-43"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(floatingButton(activity));
        // The id staying tr-42 after the second broadcast shows destroy unregistered the receiver.
        assertEquals("tr-42", tordeRioUserId());
        assertFalse(de.greenrobot.event.EventBus.getDefault().isRegistered(TordeRioSDK.getInstance()));
    }

    private static String tordeRioUserId() throws Exception {
        java.lang.reflect.Field field = Session.class.getDeclaredField("tordeRioUserId");
        field.setAccessible(true);
        return (String) field.get(Session.getInstance());
    }

    @Test
    public void trackingWithoutLanguagesStillStartsTheSdk() {
        // Replaces the tracking route with an empty success body, so the response has no languages
        // list.
        server.route("POST /track", request -> StubServer.ok(new JSONObject()));

        Activity activity = TestSupport.startSdk("{\"username\":\"linh\",\"access_token\":\"game-token\"}", "CHAT");

        assertNotNull(floatingButton(activity));
    }

    @Test
    public void unreachableTrackingUsesTheStoredResponseElseShowsTheError() throws Exception {
        String unsigned = "{\"username\":\"linh\",\"access_token\":\"game-token\"}";
        String storedTrack = StubServer.ok(new JSONObject().put("gameId", "g-stored").put("languages", new org.json.JSONArray()
                .put(new JSONObject().put("code", "en").put("name", "English").put("downloadUrl", server.baseUrl() + "/languages/en")))).toString();
        // Points the API client at port 1 on the stub host, where the test expects no server, so
        // every request fails.
        ApiClient.baseUrl = "http://" + StubServer.HOST + ":1";

        TestSupport.startSdk(unsigned, "CHAT");
        // The toast shows the raw key because no language strings have been loaded yet.
        assertEquals("request_error", ShadowToast.getTextOfLatestToast());

        TestSupport.reset();
        // A stored tracking response lets the SDK start offline; its language download URL points
        // at the live stub server, so the strings still load.
        AppUtils.writeFile(org.robolectric.RuntimeEnvironment.getApplication().getPackageName(), storedTrack, "track.tordeRio");
        Activity activity = TestSupport.startSdk(unsigned, "CHAT");
        assertEquals("g-stored", Session.getInstance().getGameId());
        DaoManager dao = DaoManager.getInstance(activity);
        TestSupport.waitUntil(() -> dao.getStringByKey("request_error", "en").startsWith("Request error"));
    }
}
