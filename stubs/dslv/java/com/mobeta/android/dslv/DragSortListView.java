/*
 * Stand-in for DragSortListView (com.mobeta.android.dslv, not available here): a ListView whose
 * rows can be dragged to a new place (reported to a DropListener) or removed (reported to a
 * RemoveListener). A DragSortController set as the list's touch listener starts and ends drags.
 * The dragged row is shown lifted (half transparent) until it is dropped; the adapter reorders its
 * data in the DropListener.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /** Told where a dragged row was dropped (from and to are adapter positions). */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Told which row was removed (an adapter position). */
    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;
    private int dragPosition = INVALID_POSITION;
    private int floatPosition = INVALID_POSITION;
    private View draggedView;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener l) {
        this.dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        this.removeListener = l;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    /** Lifts the row at position (an adapter position); false when dragging is off or busy. */
    public boolean startDrag(int position) {
        if (!dragEnabled || isDragging() || getAdapter() == null
                || position < 0 || position >= getAdapter().getCount()) {
            return false;
        }
        dragPosition = position;
        floatPosition = position;
        draggedView = getChildAt(position - getFirstVisiblePosition());
        if (draggedView != null) draggedView.setAlpha(0.5f);
        return true;
    }

    /** Moves the lifted row over the row at list coordinate y. */
    public void dragTo(int y) {
        if (!isDragging()) return;
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION) floatPosition = position;
    }

    /** Ends a drag: with remove the lifted row is removed, otherwise it is dropped where it is. */
    public boolean stopDrag(boolean remove) {
        if (!isDragging()) return false;
        int from = dragPosition;
        int to = floatPosition;
        if (draggedView != null) draggedView.setAlpha(1f);
        draggedView = null;
        dragPosition = INVALID_POSITION;
        floatPosition = INVALID_POSITION;
        if (remove) {
            removeItem(from);
        } else {
            moveItem(from, to);
        }
        return true;
    }

    /** Moves a row as a drag and drop would. */
    public void moveItem(int from, int to) {
        if (dropListener != null && from != to && to != INVALID_POSITION) {
            dropListener.drop(from, to);
        }
    }

    /** Removes a row as a remove gesture would. */
    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }
}
