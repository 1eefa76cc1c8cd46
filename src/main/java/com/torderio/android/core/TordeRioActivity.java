/*
 * Opens the screen the launching intent names and makes the game show its SDK button again
 * whenever it finishes. "HOME" hands off to the TordeRio app, or its store page, and finishes at
 * once; "CHAT" and "LEADERBOARD" each show a dialog fragment.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torderio.android.chat.ChatTabsFragment;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.leaderboard.LeaderboardDialog;

import de.greenrobot.event.EventBus;

/** Hosts the SDK's screens over the game; the extra com.torderio.android.DialogType names the screen. */
public class TordeRioActivity extends Activity {
    public static final String EXTRA_DIALOG_TYPE = "com.torderio.android.DialogType";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that a FinishTordeRioActivity event posted while a screen is shown
        // closes this activity.
        EventBus.getDefault().register(this);
        String type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
        // A saved state means the activity is being recreated and its fragment manager restores
        // the dialog, so none is shown again.
        if (savedInstanceState == null && "HOME".equals(type)) {
            Intent launch = getPackageManager().getLaunchIntentForPackage("com.appota.torderio");
            if (launch != null) {
                startActivity(launch);
            } else {
                AppUtils.openStore(this);
            }
            finish();
        } else if (savedInstanceState == null && "CHAT".equals(type)) {
            new ChatTabsFragment().show(getFragmentManager(), "CHAT");
        }
        if (savedInstanceState == null && "LEADERBOARD".equals(type)) {
            LeaderboardDialog.newInstance().show(getFragmentManager(), "LeaderboardDialog");
        }
    }

    public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity event) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of finishing, including the HOME hand-off and the event, posts this.
        EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
