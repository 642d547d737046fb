/*
 * Factory given to the drag-and-swipe list that creates a new swipe action callback, an inner
 * class of the editor, for each requested row position.
 */
package com.synera.cards.client;

import com.synera.cards.client.view.DragAndSwipeListView;

final class PhotoCardSwipeItemFactory implements DragAndSwipeListView.SwipeItemFactory {
    final PhotoCardEdit activity;

    PhotoCardSwipeItemFactory(PhotoCardEdit activity) {
        this.activity = activity;
    }

    @Override
    public DragAndSwipeListView.SwipeItem create(int position) {
        return activity.new SwipeActionCallback(position);
    }
}
