/*
 * Builds a round "T" button with a row of item views beside it and places it over an activity's
 * content. Touches on the round button reach onTouch, which moves the whole layout during a drag
 * and otherwise treats the release as a tap that opens or closes the item row. The button only
 * appears after attach runs. release takes it off again, while hideButton and showButton change
 * visibility without detaching it.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.core.util.DisplayUtils;

/**
 * The SDK's button over the game: a round button that shows or hides its items when tapped, and
 * that the player can drag when dragging is enabled.
 */
public class FloatingButton extends LinearLayout implements View.OnTouchListener {
    private final Activity activity;
    private final TextView button;
    private final LinearLayout items;
    /**
     * Distance in pixels, scaled for screen density, that a finger must travel before a press
     * becomes a drag.
     */
    private final int touchSlop;
    private boolean draggable = true;
    /**
     * Set once a press passes the touch slop and kept until the next press, so that release does
     * not count as a tap.
     */
    private boolean dragging;
    /**
     * Finger position on screen at the press; raw coordinates are used because the view itself
     * moves under the finger.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Layout position at the press; a drag adds the finger's offset to it.
     */
    private float downX;
    private float downY;

    public FloatingButton(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        button = new TextView(activity);
        button.setText("T");
        button.setTextColor(Color.WHITE);
        button.setTextSize(20);
        button.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#1D67F1"));
        button.setBackground(circle);
        button.setOnTouchListener(this);
        int size = DisplayUtils.dpToPx(activity, 48f);
        addView(button, new LayoutParams(size, size));
        items = new LinearLayout(activity);
        items.setOrientation(HORIZONTAL);
        items.setVisibility(GONE);
        addView(items);
    }

    public void addItem(FloatingButtonItem item) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Items sit left to right after the round button, 4 dp apart.
        params.leftMargin = DisplayUtils.dpToPx(activity, 4f);
        items.addView(item, params);
    }

    /** Puts the button over the activity's content. */
    public void attach() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void release() {
        // Does nothing when the button was never attached or was already removed.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void showButton() {
        setVisibility(VISIBLE);
    }

    public void hideButton() {
        // Collapsing the items here means showButton brings back the button alone.
        items.setVisibility(GONE);
        setVisibility(GONE);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = getX();
                downY = getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // With a slop of 16 px, a move of (10, 12) is 15.6 px and does not drag, while
                // (12, 12) is about 17 px and does; once dragging, every move follows the finger.
                // With dragging off, no move counts, so every release is a tap.
                if (draggable && (dragging || Math.hypot(dx, dy) > touchSlop)) {
                    dragging = true;
                    setPosition((int) (downX + dx), (int) (downY + dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    view.performClick();
                    // Each tap flips the row between shown and collapsed.
                    items.setVisibility(items.getVisibility() == VISIBLE ? GONE : VISIBLE);
                }
                return true;
            default:
                return false;
        }
    }
}
