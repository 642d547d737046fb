/*
 * WebView that acts as a nested-scrolling child, so vertical drags inside the page can also drive
 * a scrolling parent. Every NestedScrollingChild method delegates to one
 * NestedScrollingChildHelper. onTouchEvent lets WebView handle each event first and starts a
 * nested scroll on down. On each move it offers the vertical delta to the parent before and after,
 * and it stops the nested scroll on up or cancel.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class MyWebView extends WebView implements NestedScrollingChild {
    /**
     * Tracks the nested-scrolling parent and the enabled flag. Both constructors enable it, so the
     * view takes part without extra setup.
     */
    private NestedScrollingChildHelper nestedHelper = new NestedScrollingChildHelper(this);
    private final int[] consumedScroll = new int[2];
    private final int[] scrollOffsetInWindow = new int[2];
    /**
     * Y of the previous touch, shifted by what the parent took, so each move's delta leaves out
     * distance already handled.
     */
    private int lastMotionY;
    /**
     * Sum of the offsets applied to offsetEvent during the current gesture, reset on each
     * ACTION_DOWN.
     */
    private int totalScrollOffset;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setNestedScrollingEnabled(true);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setNestedScrollingEnabled(true);
    }

    public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public final boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public final boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    public final boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        // WebView always handles the original event first. offsetEvent is an offset copy used for
        // nested scroll bookkeeping.
        boolean needReturn = super.onTouchEvent(event);

        MotionEvent offsetEvent = MotionEvent.obtain(event);
        // getAction keeps the pointer-index bits, so secondary-pointer events match no case and
        // reach the default branch.
        int actionMasked = offsetEvent.getAction();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            totalScrollOffset = 0;
        }
        int y = (int) offsetEvent.getY();
        offsetEvent.offsetLocation(0, totalScrollOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastMotionY 500 and y 460 give
                // deltaY 40.
                int deltaY = lastMotionY - y;
                // The parent may take part of the delta first. The arrays filled by this call then
                // adjust deltaY, lastMotionY and totalScrollOffset, so the next move measures from
                // the shifted position.
                if (dispatchNestedPreScroll(0, deltaY, scrollOffsetInWindow, consumedScroll)) {
                    deltaY -= scrollOffsetInWindow[1];
                    lastMotionY = y - consumedScroll[1];
                    offsetEvent.offsetLocation(0, -consumedScroll[1]);
                    totalScrollOffset += consumedScroll[1];
                }
                // Reports nothing consumed and all of the remaining deltaY as unconsumed, so the
                // parent may scroll by that remainder.
                if (dispatchNestedScroll(0, 0, 0, deltaY, consumedScroll)) {
                    offsetEvent.offsetLocation(0, consumedScroll[1]);
                    totalScrollOffset += consumedScroll[1];
                    lastMotionY -= consumedScroll[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.stopNestedScroll();
                break;
            default:
                // Other actions skip the nested-scroll bookkeeping and return false, whatever
                // WebView returned.
                return false;
        }
        return needReturn;
    }

    public final void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    public final boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    public final void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

}
