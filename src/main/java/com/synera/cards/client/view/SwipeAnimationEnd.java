/*
 * Animation listener that keeps a list position, the item view, a second view and the
 * DragAndSwipeListView. When the animation finishes, it passes all four to
 * DragAndSwipeListView.handleAnimationEnd.
 */
package com.synera.cards.client.view;

import android.view.View;

/**
 * Extends the NineOldAndroids listener adapter, so it attaches to animators from that library.
 */
final class SwipeAnimationEnd extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final View itemView;
    final View otherView;
    final DragAndSwipeListView listView;
    final int position;

    SwipeAnimationEnd(int position, View itemView, View otherView, DragAndSwipeListView listView) {
        this.listView = listView;
        this.itemView = itemView;
        this.otherView = otherView;
        this.position = position;
    }

    @Override
    public final void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        DragAndSwipeListView.handleAnimationEnd(position, itemView, otherView, listView);
    }
}
