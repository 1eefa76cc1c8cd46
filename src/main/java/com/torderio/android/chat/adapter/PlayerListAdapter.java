package com.torderio.android.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.network.RequestQueueHolder;

import java.util.ArrayList;

/** Rows of the player list: the player's avatar and name. */
public class PlayerListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ChatPlayer> players;

    public PlayerListAdapter(Context context, ArrayList<ChatPlayer> players) {
        this.context = context;
        this.players = players;
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public ChatPlayer getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ClanAdapter.createRow(context);
        }
        ChatPlayer player = getItem(position);
        LinearLayout row = (LinearLayout) convertView;
        ((NetworkImageView) row.getChildAt(0)).setImageUrl(player.getAvatar(), RequestQueueHolder.getImageLoader());
        ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).setText(player.getFullname());
        return convertView;
    }
}
