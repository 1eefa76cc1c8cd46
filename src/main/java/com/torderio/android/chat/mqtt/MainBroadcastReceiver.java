package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A receiver of ChatService's com.appota.torderio.MESSAGE broadcasts; subclasses handle them. */
public abstract class MainBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            handleMessage(context, intent);
        }
    }

    public abstract void handleMessage(Context context, Intent intent);
}
