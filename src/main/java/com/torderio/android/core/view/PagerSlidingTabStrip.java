/*
 * Keeps a row of equal-width TextView tabs in step with a ViewPager. setViewPager is called after
 * the pager has its adapter. It rebuilds the tabs and registers the strip as the pager's
 * page-change listener. The pager's callbacks then store position and positionOffset, and onDraw
 * reads those two fields to place the indicator.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.core.util.DisplayUtils;

/**
 * The tabs of a ViewPager: one tab per page titled from the pager's adapter, an indicator under
 * the selected tab that follows the swipe, and an underline across the strip. Tapping a tab
 * selects its page.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint();
    private final int indicatorHeight;
    private final int underlineHeight;
    private int indicatorColor = Color.BLUE;
    private int underlineColor = Color.LTGRAY;
    private Typeface tabTypeface = Typeface.DEFAULT;
    private ViewPager viewPager;
    private int position;
    private float positionOffset;

    public PagerSlidingTabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, so without this the underline and indicator would
        // never be drawn.
        setWillNotDraw(false);
        indicatorHeight = DisplayUtils.dpToPx(context, 3f);
        underlineHeight = DisplayUtils.dpToPx(context, 1f);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        // Existing tab text keeps its colour until the next page selection recolours it.
        invalidate();
    }

    /** Tab titles in bold. */
    public void setTabTextStyle() {
        tabTypeface = Typeface.DEFAULT_BOLD;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTypeface(tabTypeface);
        }
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    /** Builds one tab per page of the pager's adapter and follows the pager's page changes. */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // This replaces any listener set the same way on the pager before.
        pager.setOnPageChangeListener(this);
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so that each click listener keeps its own page.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(tabTypeface);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Colours the current tab and places the indicator before any swipe happens.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? indicatorColor : Color.GRAY);
        }
        // A zero offset snaps the indicator onto the selected tab.
        onPageScrolled(position, 0f, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        // The underline is drawn first so that the taller indicator covers it under the selected
        // tab.
        canvas.drawRect(0, height - underlineHeight, getWidth(), height, paint);
        if (getChildCount() == 0) {
            return;
        }
        View tab = getChildAt(position);
        // The indicator slides by the fraction of the swipe: with tabs 120 px wide, position 1 and
        // offset 0.25, it spans 150 to 270.
        float left = tab.getLeft() + positionOffset * tab.getWidth();
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, left + tab.getWidth(), height, paint);
    }
}
