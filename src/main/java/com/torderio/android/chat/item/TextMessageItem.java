/*
 * Renders a text message as the content of a MessageItem row. The exact text "(V)" is drawn as the
 * like icon from the SDK's database images instead of as text. Any other text is shown at 14sp in
 * the message's own colour.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.util.ColorUtil;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.ViewUtils;

/** A text message in its colour; "(V)" shows the like icon. */
public class TextMessageItem extends MessageItem {
    /**
     * Passed in by the caller rather than fetched from the singleton; it is used only to load the
     * like icon.
     */
    private final DaoManager daoManager;

    public TextMessageItem(Context context, TextMessage message, int nameColor, boolean showName, boolean mine, DaoManager daoManager) {
        super(context, message, nameColor, showName, mine);
        this.daoManager = daoManager;
    }

    @Override
    View createContent() {
        TextMessage message = (TextMessage) getMessage();
        // The comparison is exact and case-sensitive, so "(v)" or "(V) " with a space are shown as
        // plain text. A null text also falls through to the text branch.
        if ("(V)".equals(message.getText())) {
            ImageView like = new ImageView(context);
            ViewUtils.setImage(like, daoManager, "ic_chat_like.png");
            int size = DisplayUtils.dpToPx(context, 28f);
            like.setMinimumWidth(size);
            like.setMinimumHeight(size);
            return like;
        }
        TextView text = new TextView(context);
        text.setText(message.getText());
        text.setTextSize(14);
        // A message with no colour falls back to the hex string "000000" before it is handed to
        // ColorUtil.
        text.setTextColor(ColorUtil.fromHex(message.getTextColor() == null ? "000000" : message.getTextColor()));
        return text;
    }
}
