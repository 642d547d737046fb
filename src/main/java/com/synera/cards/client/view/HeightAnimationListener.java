package com.synera.cards.client.view;

import android.view.View;
import android.view.ViewGroup;

final class HeightAnimationListener implements x6.i_2.g_2 {
    final ViewGroup.LayoutParams params;
    final View view;


    HeightAnimationListener(ViewGroup.LayoutParams params, View view) {
        this.params = params;
        this.view = view;
    }

    @Override
    public void c(x6.i_2 animator) {
        // The value must be an Integer or the cast throws. setLayoutParams makes the new height
        // take effect in layout.
        final int val = (Integer) animator.v();
        params.height = val;
        view.setLayoutParams(params);
    }
}
