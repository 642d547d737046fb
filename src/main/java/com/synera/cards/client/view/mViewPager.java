/*
 * ViewPager that ignores move gestures made with more than one finger: such moves return false
 * without reaching the pager, while single-finger moves and every other action go through as
 * usual.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class mViewPager extends ViewPager {
    public mViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 1) {
                return super.onTouchEvent(event);
            }
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
