/*
 * Shows a caller-supplied text line in small grey type, aligned right with 8dp end padding. The
 * row holds no message of its own.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.core.util.DisplayUtils;

/** Who has seen the last message, under it on the right. */
public class SeenMessageItem extends ChatItem {
    private final String text;

    public SeenMessageItem(Context context, String text) {
        // No message is passed, so getMessage returns an empty Message. Everything shown comes
        // from the text field, which is drawn as given, including null.
        super(context, null);
        this.text = text;
    }

    @Override
    public View getView() {
        TextView seen = new TextView(context);
        seen.setText(text);
        seen.setTextColor(Color.GRAY);
        seen.setTextSize(10);
        seen.setGravity(Gravity.RIGHT);
        seen.setPadding(0, 0, DisplayUtils.dpToPx(context, 8f), 0);
        return seen;
    }
}
