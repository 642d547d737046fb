/*
 * Counts every touch event delivered to a DragAndSwipeListView in its touchCount field. Returning
 * false leaves the event unconsumed, so the view's normal handling still runs.
 */
package com.synera.cards.client.view;

import android.view.MotionEvent;
import android.view.View;

final class ListTouchListener implements View.OnTouchListener {
    final DragAndSwipeListView listView;

    ListTouchListener(DragAndSwipeListView listView) {
        this.listView = listView;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        ++listView.touchCount;
        return false;
    }
}
