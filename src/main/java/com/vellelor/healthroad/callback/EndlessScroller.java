/*
 * On every scroll it compares the layout manager's item count with the count at which it last
 * called the callback. It calls onLoadMore when the last position is visible and that count has
 * changed. attach must run before scrolling, since onScrolled uses the callback it stores.
 */
package com.vellelor.healthroad.callback;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls the callback once the last item of a list with a LinearLayoutManager becomes visible,
 * so the next page can be loaded. It calls once per item count: after that only a list that
 * has grown calls again.
 */
public class EndlessScroller extends RecyclerView.OnScrollListener {
    private Callback callback;
    /**
     * -1 matches no real count, so the first time the end comes into view always calls. Example:
     * at 20 items it calls and stores 20, and later scrolls do nothing until the list reaches,
     * say, 40.
     */
    private int requestedAtCount = -1;

    public void attach(RecyclerView recyclerView, Callback callback) {
        this.callback = callback;
        recyclerView.addOnScrollListener(this);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The cast fails unless the list uses a LinearLayoutManager or a subclass of it.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int itemCount = layoutManager.getItemCount();
        if (itemCount > 0 && itemCount != requestedAtCount
                && layoutManager.findLastVisibleItemPosition() == itemCount - 1) {
            requestedAtCount = itemCount;
            callback.onLoadMore();
        }
    }
}
