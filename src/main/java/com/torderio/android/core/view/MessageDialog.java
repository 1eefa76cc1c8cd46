package com.torderio.android.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** A message for the player with an OK button. */
public class MessageDialog extends AlertDialog {

    public MessageDialog(Activity activity, String message) {
        super(activity);
        setMessage(message);
        setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
    }
}
