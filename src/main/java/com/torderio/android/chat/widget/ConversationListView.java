package com.torderio.android.chat.widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.torderio.android.chat.item.ChatItem;

import java.util.List;

/**
 * The conversation's list: shows its items, adds new ones at the bottom, and tells its listener
 * when the soft keyboard shows or hides (the list shrinks or grows by more than a fifth).
 */
public class ConversationListView extends ListView {
    private List<ChatItem> items;
    private MessageListListener listener;

    public ConversationListView(Context context) {
        super(context);
    }

    public void setItems(List<ChatItem> items) {
        this.items = items;
    }

    public void setListener(MessageListListener listener) {
        this.listener = listener;
    }

    public void addItem(ChatItem item) {
        items.add(item);
        ((BaseAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        setSelection(getCount() - 1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null && oldh > 0 && Math.abs(h - oldh) > oldh / 5) {
            if (h < oldh) {
                listener.onKeyboardShown();
            } else {
                listener.onKeyboardHidden();
            }
        }
    }
}
