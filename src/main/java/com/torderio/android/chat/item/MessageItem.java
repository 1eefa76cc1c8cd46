/*
 * Assembles a vertical row for one message: an optional sender name, then the subclass's
 * createContent view, then a status line for the player's own messages. Rows for the player's own
 * messages align right and other rows align left. For status 2, the row posts resend and delete
 * events on the default EventBus, carrying the same Message instance the row holds. Labels are
 * looked up through DaoManager in the session language.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.Session;

import de.greenrobot.event.EventBus;

/**
 * A message row: the sender's name over the first of their messages, the content, and for the
 * player's own messages the sending state; a failed one (status 2) offers resend and delete.
 */
abstract class MessageItem extends ChatItem {
    /**
     * Text colour used only for the sender-name line.
     */
    private final int nameColor;
    private final boolean showName;
    /**
     * Decides both the alignment and whether the status line can appear at all; other senders'
     * messages never show sending or failed state.
     */
    final boolean mine;

    MessageItem(Context context, Message message, int nameColor, boolean showName, boolean mine) {
        super(context, message);
        this.nameColor = nameColor;
        this.showName = showName;
        this.mine = mine;
    }

    /**
     * Supplied by each subclass and called once per getView, so every call returns a freshly built
     * view.
     */
    abstract View createContent();

    @Override
    public View getView() {
        // The 4dp unit drives all spacing. Horizontal padding is twice the unit and vertical
        // padding is half of it, using integer division. If dpToPx returns 10, the sides get 20px
        // and the top and bottom get 5px.
        int padding = DisplayUtils.dpToPx(context, 4f);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        row.setPadding(padding * 2, padding / 2, padding * 2, padding / 2);
        if (showName) {
            row.addView(createText(getMessage().getFromUserName(), nameColor));
        }
        row.addView(createContent());
        // Status 0 (sent or received) adds nothing below the content. Status 1 adds a grey
        // "sending" label. Status 2 adds the failure label with its two actions.
        if (mine && getMessage().getStatus() == 1) {
            row.addView(createText(string("sending"), Color.GRAY));
        } else if (mine && getMessage().getStatus() == 2) {
            LinearLayout actions = new LinearLayout(context);
            actions.addView(createText(string("send_failed"), Color.RED));
            TextView resend = createText(string("resend"), Color.parseColor("#1d67f1"));
            TextView delete = createText(string("delete"), Color.parseColor("#1d67f1"));
            resend.setPadding(padding * 2, 0, 0, 0);
            delete.setPadding(padding * 2, 0, 0, 0);
            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getMessage is read when the tap happens, and it returns the row's own final
                    // Message, so the subscriber receives the very object this row was built from.
                    EventBus.getDefault().post(new Event.ResendMessageEvent(getMessage()));
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new Event.DeleteMessageEvent(getMessage()));
                }
            });
            actions.addView(resend);
            actions.addView(delete);
            row.addView(actions);
        }
        return row;
    }

    TextView createText(String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        // All helper labels share the 11sp size; callers such as VoiceMessageItem override it
        // afterwards when they need larger text.
        view.setTextSize(11);
        return view;
    }

    /**
     * The key is looked up for the current session language. DaoManager returns the key itself
     * when no translation is stored, so an untranslated label shows as its key, e.g. "resend".
     */
    String string(String key) {
        return DaoManager.getInstance(context).getStringByKey(key, Session.getInstance().getLanguage());
    }
}
