package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torderio.android.chat.item.ChatItem;

import java.util.List;

/** The conversation's rows: each item builds its own view. */
public class ChatListAdapter extends BaseAdapter {
    private final List<ChatItem> items;

    public ChatListAdapter(Context context, List<ChatItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView();
    }
}
