/*
 * Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView, not available here): the tap
 * callback its callers set on a PhotoView.
 */
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    /** A single tap anywhere on the view, at x/y in view coordinates. */
    void onViewTap(View view, float x, float y);
}
