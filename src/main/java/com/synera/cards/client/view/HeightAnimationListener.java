/*
 * Drives a view's height from an animator: each frame writes the animated value into the shared
 * layout params and sets them back on the view so it lays out again.
 */
package com.synera.cards.client.view;

import android.view.View;
import android.view.ViewGroup;

final class HeightAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final ViewGroup.LayoutParams params;
    final View view;


    HeightAnimationListener(ViewGroup.LayoutParams params, View view) {
        this.params = params;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animator) {
        // The cast needs an animator that produces Integer values.
        final int val = (Integer) animator.getAnimatedValue();
        params.height = val;
        view.setLayoutParams(params);
    }
}
