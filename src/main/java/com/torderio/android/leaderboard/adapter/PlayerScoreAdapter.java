/*
 * Feeds a ListView with one row per PlayerScore: a rank cell, a 56dp round avatar, and a name
 * above a points line. RowViews builds a row and stores itself in the root's tag, so getView can
 * get the child views back from a recycled row without searching for them. Ranks 1 to 3 load an
 * image from DaoManager's stored resources and put a white number on it. Every other rank hides
 * that image and shows the number followed by a dot. bindAvatar is static and package-visible so
 * LeaderboardAdapter can use the same avatar loading.
 */
package com.torderio.android.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.LetterAvatarHelper;
import com.torderio.android.core.util.Session;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.LetterAvatarBuilder;
import com.torderio.android.leaderboard.model.PlayerScore;

import java.util.List;

/** Rows of a board: rank (a medal for the top three), avatar, name and "points pointType". */
public class PlayerScoreAdapter extends BaseAdapter {
    private final Context context;
    private final List<PlayerScore> scores;
    /**
     * Source of the rank images. It is fetched once per adapter instead of once for each row.
     */
    private final DaoManager resourceManager;
    /**
     * Avatar side in pixels. Each of the two rank views is a box half this size, so 56dp avatars
     * give 28dp rank boxes.
     */
    private final int avatarSize;

    public PlayerScoreAdapter(Context context, List<PlayerScore> scores) {
        this.context = context;
        this.scores = scores;
        this.resourceManager = DaoManager.getInstance(context);
        this.avatarSize = DisplayUtils.dpToPx(context, 56.0F);
    }

    @Override
    public int getCount() {
        return scores.size();
    }

    @Override
    public Object getItem(int position) {
        return scores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The tag of convertView is the RowViews that was built with it. This holds only because
        // every view this adapter returns is a RowViews root.
        RowViews row = convertView == null ? new RowViews(context, avatarSize) : (RowViews) convertView.getTag();
        PlayerScore score = scores.get(position);
        int rank = score.getRank();
        // Example: rank 2 sets the image named ic_top2.png and a white "2" over it. Rank 7 hides
        // the image and shows "7." in the dark text colour. Ranks of 0 or below also go to the
        // second branch, e.g. "0.".
        if (rank >= 1 && rank <= 3) {
            row.rankIcon.setVisibility(View.VISIBLE);
            ViewUtils.setImage(row.rankIcon, resourceManager, "ic_top" + rank + ".png");
            row.rankText.setTextColor(Color.WHITE);
            row.rankText.setText(String.valueOf(rank));
        } else {
            // Both branches set visibility, colour and text, because a recycled row still carries
            // the values of the row it showed last.
            row.rankIcon.setVisibility(View.INVISIBLE);
            row.rankText.setTextColor(Color.parseColor("#292F33"));
            row.rankText.setText(String.format("%1$d.", rank));
        }
        bindAvatar(row.avatar, score.getAvatar(), score.getDisplayName(), avatarSize);
        row.nameText.setText(score.getDisplayName());
        // The points value, a space, then the point type taken from Session, not from the score.
        // For example, 120 with a point type of "XP" gives "120 XP".
        row.pointsText.setText(String.format("%1$d %2$s", score.getPoint(), Session.getInstance().getPointType()));
        return row.root;
    }

    /** Loads the avatar URL; with none, a round letter avatar of the name's first letter shows. */
    static void bindAvatar(CircularNetworkImageView view, String url, String name, int size) {
        // An empty or null URL gets a letter avatar made from the name's first character,
        // upper-cased. Example: "zed" gives "Z" on the colour LetterAvatarHelper.DEFAULT picks for
        // "Z". A null or empty name uses "A".
        if (TextUtils.isEmpty(url)) {
            String letter = TextUtils.isEmpty(name) ? "A" : name.substring(0, 1).toUpperCase();
            LetterAvatarBuilder drawable = LetterAvatarBuilder.builder().beginConfig().width(size).height(size).endConfig()
                    .buildRound(letter, LetterAvatarHelper.DEFAULT.getColor(letter));
            // The same bitmap is used as both the placeholder and the error image, so a failed
            // load also ends on the letter.
            view.setDefaultImage(AppUtils.toBitmap(drawable));
            view.setErrorImage(AppUtils.toBitmap(drawable));
        }
        view.setImageUrl(url, RequestQueueHolder.getImageLoader());
    }

    /** A row built in code; its views are kept in the root's tag. */
    static final class RowViews {
        final LinearLayout root;
        final ImageView rankIcon;
        final TextView rankText;
        final CircularNetworkImageView avatar;
        final TextView nameText;
        final TextView pointsText;

        /**
         * Builds root with three children: a rank cell, the avatar, and a vertical box holding the
         * name over the points. getView reaches all of these through the fields and never by child
         * index.
         */
        RowViews(Context context, int avatarSize) {
            int padding = DisplayUtils.dpToPx(context, 8.0F);
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            // Vertical padding is half the horizontal padding: 8dp at the sides and 4dp at the top
            // and bottom.
            root.setPadding(padding, padding / 2, padding, padding / 2);
            root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            RelativeLayout rankLayout = new RelativeLayout(context);
            rankIcon = new ImageView(context);
            rankText = new TextView(context);
            rankText.setTextSize(13);
            rankText.setGravity(Gravity.CENTER);
            // Both rank views take the same half-avatar box inside a RelativeLayout with no rules.
            // They therefore overlap at its top-left corner, and the number, added second, is
            // drawn over the image.
            rankLayout.addView(rankIcon, new RelativeLayout.LayoutParams(avatarSize / 2, avatarSize / 2));
            rankLayout.addView(rankText, new RelativeLayout.LayoutParams(avatarSize / 2, avatarSize / 2));
            root.addView(rankLayout);

            avatar = new CircularNetworkImageView(context);
            avatar.setPadding(padding, 0, padding, 0);
            // The width adds both horizontal paddings, so the round image itself keeps avatarSize.
            // Example: 56dp plus 2 × 8dp gives a 72dp slot.
            root.addView(avatar, new LinearLayout.LayoutParams(avatarSize + 2 * padding, avatarSize));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            nameText = new TextView(context);
            nameText.setTextSize(14);
            nameText.setTextColor(Color.parseColor("#292F33"));
            nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
            pointsText = new TextView(context);
            pointsText.setTextSize(14);
            pointsText.setTextColor(Color.parseColor("#292F33"));
            texts.addView(nameText);
            texts.addView(pointsText);
            root.addView(texts);
            // getView reads this tag back from a recycled convertView.
            root.setTag(this);
        }
    }
}
