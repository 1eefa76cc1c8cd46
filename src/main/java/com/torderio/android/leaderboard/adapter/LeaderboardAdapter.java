/*
 * Feeds a ListView with one row per Leaderboard in the given list: a round image beside the
 * board's name. A row is built in code the first time it is needed and reused after that. getView
 * finds the image and the name by child index 0 and 1, and hands the image to
 * PlayerScoreAdapter.bindAvatar, which shows a letter avatar when the board has no image URL.
 */
package com.torderio.android.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.leaderboard.model.Leaderboard;

import java.util.List;

/** Rows of the board list: the board's image (or its first letter) and its name. */
public class LeaderboardAdapter extends BaseAdapter {
    private final Context context;
    private final List<Leaderboard> leaderboards;
    /**
     * Side of the square image in pixels, converted once from 48dp. Each row uses it both for the
     * image's layout params and for the size of the letter avatar bitmap.
     */
    private final int imageSize;

    public LeaderboardAdapter(Context context, List<Leaderboard> leaderboards) {
        this.context = context;
        this.leaderboards = leaderboards;
        this.imageSize = DisplayUtils.dpToPx(context, 48.0F);
    }

    @Override
    public int getCount() {
        return leaderboards.size();
    }

    @Override
    public Object getItem(int position) {
        return leaderboards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Casting a recycled row back to LinearLayout only works because every row this adapter
        // returns is the LinearLayout built below.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int padding = DisplayUtils.dpToPx(context, 8.0F);
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            CircularNetworkImageView image = new CircularNetworkImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageParams.rightMargin = padding;
            row.addView(image, imageParams);
            TextView name = new TextView(context);
            name.setTextSize(15);
            name.setTextColor(Color.parseColor("#292F33"));
            row.addView(name);
        }
        Leaderboard leaderboard = leaderboards.get(position);
        // Children are read by index, so the build order above (image added first, name second)
        // must stay as it is. A recycled row gets both its image and its text set again here, so
        // nothing from the row it showed before remains.
        PlayerScoreAdapter.bindAvatar((CircularNetworkImageView) row.getChildAt(0), leaderboard.getImage(), leaderboard.getName(), imageSize);
        ((TextView) row.getChildAt(1)).setText(leaderboard.getName());
        return row;
    }
}
