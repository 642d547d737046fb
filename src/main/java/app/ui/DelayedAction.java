package app.ui;

/**
 * Hides the "added to cart" reveal of OrderFragment once its display time is over.
 */
final class DelayedAction implements Runnable {
    final OrderFragment target;

    DelayedAction(OrderFragment target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.hideSuccessAnimated();
    }
}
