/*
 * Builds the chat screen entirely in code: a back button at the top left, a tab strip below it,
 * and a ViewPager filling the rest, with its pages supplied by a ChatPagerAdapter on the child
 * fragment manager. buildView calls initViewPager to create the three views before adding them to
 * the root, and RelativeLayout rules chain each view below the previous one by generated ids.
 * Tapping the back button dismisses the fragment, and onDismiss then posts an event that finishes
 * the hosting activity.
 */
package com.torderio.android.chat;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.adapter.ChatPagerAdapter;
import com.torderio.android.core.BaseFragment;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;

import de.greenrobot.event.EventBus;

public final class ChatTabsFragment extends BaseFragment implements View.OnClickListener {
    private static final String INDICATOR_COLOR = "#1d67f1";
    private static final String BACKGROUND_COLOR = "#f4f4f6";

    private ImageView backButton;

    private PagerSlidingTabStrip tabStrip;

    private ViewPager viewPager;

    private static ChatTabsFragment newInstance() {
        return new ChatTabsFragment();
    }

    @Override
    protected final View buildView() {
        RelativeLayout rl = new RelativeLayout(context);
        rl.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // initViewPager has to run first because it creates backButton, tabStrip and viewPager;
        // until then those fields are unset and there is nothing to add.
        initViewPager();
        rl.addView(backButton);
        rl.addView(tabStrip);
        rl.addView(viewPager);

        return rl;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // headerImage, assetContext and tracker come from BaseFragment; this swaps in the chat
        // header artwork and records a "search_chat" event once the activity exists.
        ViewUtils.setImage(headerImage, assetContext, "head_chat.png");
        tracker.trackEvent("search_chat");
    }

    private void initViewPager() {
        //back button
        final int width = DisplayUtils.dpToPx(context, 48f);
        final int height = DisplayUtils.dpToPx(context, 36f);
        final int margin = DisplayUtils.dpToPx(context, 8f);
        backButton = new ImageView(context);
        // Each view gets a generated id because the BELOW rules further down refer to their anchor
        // view by getId.
        ViewUtils.generateId(backButton);
        ViewUtils.setImage(backButton, assetContext, "btn_menu_back.png");
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(width, height);
        layoutParams1.setMargins(margin, margin, 0, 0);
        backButton.setLayoutParams(layoutParams1);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        //tab strip
        tabStrip = new PagerSlidingTabStrip(context);
        ViewUtils.generateId(tabStrip);
        tabStrip.setIndicatorColor(Color.parseColor(INDICATOR_COLOR));
        tabStrip.setTabTextStyle();
        tabStrip.setUnderlineColor(Color.parseColor("#e8eaf1"));
        RelativeLayout.LayoutParams layoutParams2 =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams2.addRule(RelativeLayout.BELOW, backButton.getId());
        tabStrip.setLayoutParams(layoutParams2);

        viewPager = new ViewPager(context);
        ViewUtils.generateId(viewPager);
        viewPager.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layoutParams3 =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // Anchored below the tab strip, the pager takes all the height left under it.
        layoutParams3.addRule(RelativeLayout.BELOW, tabStrip.getId());
        viewPager.setLayoutParams(layoutParams3);
        viewPager.setAdapter(new ChatPagerAdapter(getChildFragmentManager(), context));
        // The strip is linked only after the adapter is set, so it is tied to the pages that
        // adapter provides.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public final void onClick(View v) {
        // The back button is the only view registered with this listener; it is matched by
        // reference.
        if (v == backButton) {
            dismiss();
        }
    }

    /** Closing the chat screen closes the activity that hosts it. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }
}
