package app.ui;

/**
 * Adapts OrderFragment.onRefresh() to a Runnable and keeps a strong reference to the fragment.
 */
final class RefreshRunnable implements Runnable {
	final OrderFragment fragment;

	RefreshRunnable(OrderFragment orderfragment) {
		fragment = orderfragment;
	}

	@Override
	public final void run() {
		fragment.onRefresh();
	}
}
