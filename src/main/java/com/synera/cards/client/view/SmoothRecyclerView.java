/*
 * RecyclerView whose flings start at twice the velocity the gesture produced, so the list travels
 * farther per fling.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothRecyclerView extends RecyclerView {

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final boolean fling(int velocityX, int velocityY) {
        // For example, a fling of 3000 px/s reaches RecyclerView as 6000, which it still clamps to
        // its own maximum fling velocity.
        velocityX *= 2;
        velocityY *= 2;
        return super.fling(velocityX, velocityY);
    }
}
