/*
 * Once an animation ends, creates a Handler and posts a DelayedAction for the held OrderFragment,
 * to run one second (1000 ms) later.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;

final class DelayedAnimatorListener extends AnimatorListenerAdapter
{
	final OrderFragment target;

	DelayedAnimatorListener(OrderFragment target)
	{
		this.target = target;
	}

	public final void onAnimationEnd(Animator animator)
	{
		super.onAnimationEnd(animator);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new DelayedAction(this.target), 1000);
	}
}
