package com.vellelor.healthroad.callback;

/**
 * Told when the list is scrolled to its last item, so the next page can be loaded.
 */
public interface Callback {
    void onLoadMore();
}
