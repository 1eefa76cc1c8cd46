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

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void signInStartsTheSdk() throws Exception {
        Activity activity = TestSupport.signIn("CHAT", "LEADERBOARD");

        String stored = AppUtils.readFile(activity.getPackageName(), "session.tordeRio");
        assertEquals("u1", new JSONObject(stored).getJSONObject("data").getJSONObject("torderio").getString("userId"));
        assertTrue(Session.getInstance().isLoggedIn());
        boolean welcomed = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            welcomed |= dialog instanceof WelcomePopup && dialogText(dialog).contains("Linh Tran");
        }
        assertTrue(welcomed);
        DaoManager dao = DaoManager.getInstance(activity);
        assertTrue(dao.getImageDao().count() > 0);
        assertFalse(dao.getImageByName("ic_top1.png").isEmpty());
        TestSupport.waitUntil(() -> !"request_error".equals(dao.getStringByKey("request_error", "vi")));
        assertEquals("Request error, please try again", dao.getStringByKey("request_error", "en"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        FloatingButton button = floatingButton(activity);
        ViewGroup items = (ViewGroup) button.getChildAt(1);
        assertEquals(3, items.getChildCount());
        assertEquals("Home", ((TextView) items.getChildAt(0)).getText());
        assertEquals("Leaderboard", ((TextView) items.getChildAt(2)).getText());
    }

    @Test
    public void unsignedUserNeedsLoginFirst() {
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
            ShadowDialog.reset();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
