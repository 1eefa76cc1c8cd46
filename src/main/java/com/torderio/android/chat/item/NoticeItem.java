/*
 * Renders a member-change notice as a single centred grey line with 4dp top and bottom padding.
 * The row shows no sender name or status.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.util.DisplayUtils;

/** A notice of the topic's members (added, kicked, left), centred. */
public class NoticeItem extends ChatItem {

    public NoticeItem(Context context, TextMessage message) {
        super(context, message);
    }

    @Override
    public View getView() {
        TextView notice = new TextView(context);
        // The cast relies on the constructor's TextMessage parameter. A null message is replaced
        // by a plain Message in ChatItem, so callers must pass a real TextMessage or this cast
        // throws.
        notice.setText(((TextMessage) getMessage()).getText());
        notice.setTextColor(Color.GRAY);
        notice.setTextSize(11);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(0, DisplayUtils.dpToPx(context, 4f), 0, DisplayUtils.dpToPx(context, 4f));
        return notice;
    }
}
