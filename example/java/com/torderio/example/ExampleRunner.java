package com.torderio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.model.Clan;
import com.torderio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Runs the example game on the stand-in server under Robolectric, the way a player would: starts the
 * SDK, presses the game's buttons, prints one line per screen and writes its PNG to target/example/.
 * Started by the README's start command; not a test.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExampleRunner {
    static final File OUT = new File("target/example");
    GameActivity game;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playTheGame() throws Exception {
        OUT.mkdirs();
        StubServer server = new StubServer("stubs/data.json").start();
        Intent intent = new Intent().putExtra(GameActivity.EXTRA_SERVER, server.baseUrl());
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        waitUntil(() -> game.sdkReady);
        DaoManager strings = DaoManager.getInstance(game);
        waitUntil(() -> !"request_error".equals(strings.getStringByKey("request_error", "en")));
        screen("game", "the game with the welcome popup and the floating button", game.getWindow().getDecorView());
        Intent service = shadowOf(game.getApplication()).getNextStartedService();
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
        System.out.println("ChatService: started by the SDK, on the broker at port " + server.brokerPort());

        ViewGroup content = game.findViewById(android.R.id.content);
        View floatingButton = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        floatingButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        floatingButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        screen("floating-menu", "the floating button tapped: its items", game.getWindow().getDecorView());

        int scores = server.data.getJSONArray("scores").length();
        press("Submit score");
        waitUntil(() -> server.data.optJSONArray("scores").length() > scores);
        System.out.println("submitScore: the stand-in recorded " + server.data.getJSONArray("scores").get(scores));

        press("Leaderboard");
        TordeRioActivity board = startedScreen();
        board.getFragmentManager().executePendingTransactions();
        DialogFragment leaderboards = (DialogFragment) board.getFragmentManager().findFragmentByTag("LeaderboardDialog");
        ListView list = list(leaderboards.getView(), -1);
        waitUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        screen("leaderboards", "the game's leaderboards", game.getWindow().getDecorView());
        list.performItemClick(null, 0, 0);
        waitUntil(() -> list.getCount() > 1 && list.getVisibility() == View.VISIBLE);
        screen("leaderboard", "the first board's players under the player's own rank and submitted score", game.getWindow().getDecorView());
        ((ViewGroup) leaderboards.getView()).getChildAt(0).performClick();
        waitUntil(board::isFinishing);

        press("Chat");
        TordeRioActivity chat = startedScreen();
        waitUntil(() -> chat.getFragmentManager().findFragmentByTag("CHAT") != null);
        DialogFragment tabs = (DialogFragment) chat.getFragmentManager().findFragmentByTag("CHAT");
        waitUntil(() -> list(tabs.getDialog().getWindow().getDecorView(), 1) != null);
        screen("chat", "the chat screen: back button, clan and player tabs, the clan list", chat.getWindow().getDecorView());
        ListView clans = list(tabs.getDialog().getWindow().getDecorView(), 1);
        clans.performItemClick(null, 1, 1);
        waitUntil(() -> chat.getFragmentManager().findFragmentByTag("CONVERSATION") != null);
        DialogFragment conversation = (DialogFragment) chat.getFragmentManager().findFragmentByTag("CONVERSATION");
        waitUntil(() -> {
            ListView messages = list(conversation.getDialog().getWindow().getDecorView(), 0);
            return messages != null && messages.getCount() > 1;
        });
        screen("conversation", "the joined clan " + ((Clan) clans.getItemAtPosition(1)).getName() + " tapped: its conversation", chat.getWindow().getDecorView());
        conversation.dismiss();
        tabs.dismiss();
        waitUntil(chat::isFinishing);

        press("Home");
        Activity home = startedScreen();
        System.out.println("home: the TordeRio app is not installed, the store opens: " + shadowOf(home).getNextStartedActivity().getData());

        press("Logout");
        waitUntil(() -> !com.torderio.android.core.util.Session.getInstance().isLoggedIn());
        screen("logged-out", "signed out: the floating button is gone", game.getWindow().getDecorView());
        server.stop();
    }

    void press(String button) {
        game.getWindow().getDecorView().findViewWithTag(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first list under the view holding more than the given number of rows, or null. */
    static ListView list(View view, int rows) {
        if (view instanceof ListView && ((ListView) view).getCount() > rows) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i), rows);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The TordeRioActivity that the last press started. */
    TordeRioActivity startedScreen() {
        return Robolectric.buildActivity(TordeRioActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the example timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window and the dialogs shown over it into target/example/NAME.png. */
    static void screen(String name, String description, View root) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(root, canvas, width, height, View.MeasureSpec.EXACTLY);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                draw(dialog.getWindow().getDecorView(), canvas, width, height, View.MeasureSpec.AT_MOST);
            }
        }
        File file = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + name + ": " + description + " -> " + file.getPath());
    }

    /** Lays a window's view out on the screen, a dialog's at the centre, and draws it. */
    private static void draw(View view, Canvas canvas, int width, int height, int mode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }
}
