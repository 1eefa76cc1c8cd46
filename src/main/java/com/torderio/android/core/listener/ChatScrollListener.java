package com.torderio.android.core.listener;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Tells its ScrollListener to load more when a list with rows is scrolled near its end; once per
 * length of the list, so the next page is asked for only after the list has grown.
 */
public class ChatScrollListener implements AbsListView.OnScrollListener {
    private static final int THRESHOLD = 2;
    private final ScrollListener listener;
    private int requestedAt = 0;

    public interface ScrollListener {
        void onLoadMore();
    }

    public ChatScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < requestedAt) {
            // The list was cleared or given another adapter.
            requestedAt = 0;
        }
        int fixedViews = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount() : 0;
        if (totalItemCount > fixedViews && totalItemCount > requestedAt && firstVisibleItem + visibleItemCount + THRESHOLD >= totalItemCount) {
            requestedAt = totalItemCount;
            listener.onLoadMore();
        }
    }
}
