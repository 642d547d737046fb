/*
 * Slides a child out of view and back as the user scrolls vertically. On any scroll toward the end
 * of the content it translates the child down by its own height, and on any scroll back it returns
 * the child to zero. onLayoutChild records the height and onStartNestedScroll accepts only
 * vertical scrolls. onNestedScroll animates, using isShown so an animation starts only when the
 * shown state flips.
 */
package com.synera.cards.client.view;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class HomeScrollingBehavior extends CoordinatorLayout.Behavior {
    /**
     * Captured on each layout, so the hide distance follows the child's latest height.
     */
    private int viewHeight;
    private boolean isShown = true;

    @Override
    public final boolean onLayoutChild(@NonNull CoordinatorLayout parent, View child, int layoutDirection) {
        // The child is cast to LinearLayout, so attaching this behavior to another view type
        // throws ClassCastException.
        View _this = (LinearLayout)child;
        viewHeight = _this.getHeight();
        return super.onLayoutChild(parent, _this, layoutDirection);
    }

    @Override
    public final void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        View _this = (LinearLayout)child;
        Log.d("mymy change", dyUnconsumed+";"+dyConsumed);
        // Consumed and unconsumed deltas both count. A positive value means the content moves
        // toward its end, which hides the child over 100 ms.
        if (dyUnconsumed > 0 || dyConsumed > 0) {
            if (isShown) {
                isShown = false;
                _this.clearAnimation();
                _this.animate().translationY(viewHeight).setDuration(100L);
            }
        } else if (dyUnconsumed < 0 || dyConsumed < 0) {
            if (!isShown) {
                isShown = true;
                _this.clearAnimation();
                _this.animate().translationY(0).setDuration(100L);
            }
        }
    }

    @Override
    public final boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        View _this = (LinearLayout)child;
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

}
