/*
 * Reports to a BottomListener, on every draw pass of a RecyclerView, whether the list is scrolled
 * fully to its end. The last laid-out child must be the adapter's final item, and its bottom edge
 * must sit within the parent's height. Any other state yields onLeaveBottom, so a callback fires
 * on each frame rather than once per change.
 */
package com.synera.cards.client.view;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class BottomScrollDecoration extends RecyclerView.ItemDecoration {
    BottomListener listener;

    public BottomScrollDecoration(BottomListener listener) {
        this.listener = listener;
    }

    public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // With no children neither callback fires. Otherwise getAdapter() is dereferenced, so an
        // adapter must be set.
        if (count > 0) {
            View lastChild = parent.getChildAt(count - 1);
            if (parent.getChildAdapterPosition(lastChild) == parent.getAdapter().getItemCount() - 1) {
                if (lastChild.getBottom() <= parent.getHeight()) {
                    this.listener.onBottomReached();
                } else {
                    this.listener.onLeaveBottom();
                }
            } else {
                this.listener.onLeaveBottom();
            }
        }
        super.onDrawOver(c, parent, state);
    }

    public interface BottomListener {
        void onBottomReached();

        void onLeaveBottom();
    }
}
