/*
 * Consumes every touch event, so the view it guards never handles one.
 */
package com.synera.cards.client;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlocker implements View.OnTouchListener {

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return true;
	}
}
