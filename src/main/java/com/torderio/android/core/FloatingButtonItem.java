/*
 * A coloured, rounded label that opens one SDK screen when tapped; the type string picks both its
 * look and that screen.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.core.util.DisplayUtils;

/** An item of the floating button: tapping it opens the SDK's screen of its type. */
public class FloatingButtonItem extends TextView implements View.OnClickListener {
    private final String type;

    public FloatingButtonItem(Activity activity, String type) {
        super(activity);
        this.type = type;
        // Only "HOME" and "CHAT" are matched; any other type, null included, shows "Leaderboard"
        // in orange and opens the leaderboard.
        setText("HOME".equals(type) ? "Home" : "CHAT".equals(type) ? "Chat" : "Leaderboard");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(activity, 8f);
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // The corner radius reuses the 8 dp padding value.
        background.setCornerRadius(padding);
        background.setColor(Color.parseColor("HOME".equals(type) ? "#2E7D32" : "CHAT".equals(type) ? "#1565C0" : "#EF6C00"));
        setBackground(background);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Same three-way choice as the constructor, so label and action always agree.
        if ("HOME".equals(type)) {
            TordeRioSDK.getInstance().showHome();
        } else if ("CHAT".equals(type)) {
            TordeRioSDK.getInstance().showChat();
        } else {
            TordeRioSDK.getInstance().showLeaderBoard();
        }
    }
}
