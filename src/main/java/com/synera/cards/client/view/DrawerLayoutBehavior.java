/*
 * Coordinator behavior that keeps the scrolling-view layout of its parent class. It also slides a
 * child view with id create_bar in step with any AppBarLayout the child depends on.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.synera.cards.client.R;

public class DrawerLayoutBehavior extends AppBarLayout.ScrollingViewBehavior {
    public DrawerLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewChanged(parent, child, dependency);
        // Translation is -y / height * barHeight * 3 - barHeight. With the app bar at rest (y = 0)
        // the bar sits one of its own heights above its place. When the app bar has moved up a
        // third of its height (y = -height/3), the translation reaches 0. Returning true tells
        // CoordinatorLayout the child changed.
        if (dependency instanceof AppBarLayout) {
            View createBar = child.findViewById(R.id.create_bar);
            int height = ViewCompat.getMeasuredHeightAndState(dependency);
            float y = ViewCompat.getY(dependency);
            if (createBar != null) {
                int createBarHeight = ViewCompat.getMeasuredHeightAndState(createBar);
                float createBarY = ViewCompat.getY(createBar);
                ViewCompat.setTranslationY(createBar, -y / height * createBarHeight * 3.0f - createBarHeight);
            }
        }
        return true;
    }
}
