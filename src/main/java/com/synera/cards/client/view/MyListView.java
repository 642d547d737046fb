/*
 * ListView that declares the NestedScrollingChild and GestureDetector.OnGestureListener
 * interfaces. Each nested-scrolling method except stopNestedScroll simply forwards to ListView's
 * own implementation. The gesture callbacks either do nothing or, for onScroll, log the distances,
 * and each one that returns a value returns false.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.core.view.NestedScrollingChild;

public class MyListView extends ListView implements NestedScrollingChild, GestureDetector.OnGestureListener {

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false reports the gesture as unhandled to whichever GestureDetector calls these
     * callbacks.
     */
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    public final void onShowPress(MotionEvent e) {

    }

    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d("mymy onScroll", distanceX+";"+distanceY);
        return false;
    }

    public final void onLongPress(MotionEvent e) {

    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * These overrides only delegate to ListView and add no behavior of their own.
     */
    public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return super.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public final boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return super.dispatchNestedPreFling(velocityX, velocityY);
    }

    public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public final boolean hasNestedScrollingParent() {
        return super.hasNestedScrollingParent();
    }

    public final boolean isNestedScrollingEnabled() {
        return super.isNestedScrollingEnabled();
    }

    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    public final void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
    }

    public final boolean startNestedScroll(int axes) {
        return super.startNestedScroll(axes);
    }

    /**
     * Empty override, so any call reaching it, including through dynamic dispatch from ListView
     * itself, leaves a nested scroll started by startNestedScroll in place.
     */
    public final void stopNestedScroll() {

    }
}
