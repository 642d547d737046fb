/*
 * After each global layout, offsets the rotated view by half its width-height difference so it
 * sits where an unrotated one would, plus a 24 dp top offset.
 */
package com.synera.cards.client;

import android.view.ViewTreeObserver;

final class CardImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final OnlineCardImageActivity activity;

    CardImageLayoutListener(OnlineCardImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // shift the rotated view to make up for the swapped width and height
        OnlineCardImageActivity host = activity;
        int w = host.roteView.getWidth();
        int h = host.roteView.getHeight();
        host.roteView.setTranslationX(-0.5f * (w - h));
        float density = host.getResources().getDisplayMetrics().density;
        // 24 dp in pixels, rounded. At density 2.0 this is 48.5, truncated to 48. With w=400 and
        // h=200 the view moves -100 on X and 148 on Y.
        float y = 24.0f * density + 0.5f;
        host.roteView.setTranslationY(0.5f * (w - h) + (int) y);
    }
}
