/*
 * Tracks whether the user is dragging the list: the list view's flag is true only during a touch
 * scroll and becomes false when the list flings or goes idle.
 */
package com.synera.cards.client.view;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener {
    final DragAndSwipeListView listView;


    ScrollStateListener(DragAndSwipeListView listView) {
        this.listView = listView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.listView.scrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Empty
    }
}
