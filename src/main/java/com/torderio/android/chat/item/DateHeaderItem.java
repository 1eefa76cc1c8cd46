/*
 * Builds a blank, full-width row six density-independent pixels tall as a spacer in the list. It
 * carries no message, so getMessage returns the empty Message that the base constructor
 * substitutes for null.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.torderio.android.core.util.DisplayUtils;

/** The gap that opens a run of one sender's messages. */
public class DateHeaderItem extends ChatItem {

    public DateHeaderItem(Context context) {
        super(context, null);
    }

    @Override
    public View getView() {
        View gap = new View(context);
        gap.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 6f)));
        return gap;
    }
}
