/*
 * Keeps an atTop flag that drops once the first visible row is past zero, and is set again, with a
 * single loadMore call, when the list comes back to row zero.
 */
package com.torderio.android.chat.widget;

import android.widget.AbsListView;

/** Asks for older messages each time the list is scrolled up to its first row. */
public class ConversationScrollListener implements AbsListView.OnScrollListener {

    public interface ScrollLoadListener {
        void loadMore();
    }

    private final ScrollLoadListener listener;
    /**
     * Starts true, so the first layout at row zero asks for nothing.
     */
    private boolean atTop = true;

    public ConversationScrollListener(ScrollLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem > 0) {
            atTop = false;
        } else if (!atTop && visibleItemCount < totalItemCount) {
            atTop = true;
            listener.loadMore();
        }
    }
}
