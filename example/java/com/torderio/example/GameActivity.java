package com.torderio.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioInitCallback;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.network.ApiClient;

/** A game that embeds the SDK: it signs its player in to the SDK and opens its screens from buttons. */
public class GameActivity extends Activity {
    static final String EXTRA_SERVER = "server";
    static final String USER = "{\"email\":\"linh@example.com\",\"access_token\":\"game-token\",\"username\":\"linh\"}";
    static final String LEADERBOARD_ID = "lb1";
    boolean sdkReady;
    int score = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#263238"));
        TextView title = new TextView(this);
        title.setText("Example game");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        layout.addView(title);
        final TordeRioSDK sdk = TordeRioSDK.getInstance();
        addButton(layout, "Home", sdk::showHome);
        addButton(layout, "Chat", sdk::showChat);
        addButton(layout, "Leaderboard", sdk::showLeaderBoard);
        addButton(layout, "Submit score", () -> sdk.submitScore(LEADERBOARD_ID, score));
        addButton(layout, "Logout", sdk::logoutTordeRio);
        setContentView(layout);

        ApiClient.baseUrl = getIntent().getStringExtra(EXTRA_SERVER);
        sdk.initTordeRioSDK(this, new String[]{"CHAT", "LEADERBOARD"}, USER, new TordeRioInitCallback() {
            @Override
            public void onInited() {
                sdkReady = true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        TordeRioSDK.getInstance().destroy();
        super.onDestroy();
    }

    private void addButton(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(text);
        button.setOnClickListener(view -> action.run());
        layout.addView(button);
    }
}
