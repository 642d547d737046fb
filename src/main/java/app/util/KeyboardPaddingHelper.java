package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a view clear of the soft keyboard: while the keyboard covers the bottom of the window, the
 * view gets a bottom padding of the covered height; when it closes, the view's own padding comes
 * back.
 */
public final class KeyboardPaddingHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View decorView;
    private final View target;
    private final int basePadding;

    public KeyboardPaddingHelper(Activity activity, View target) {
        this.decorView = activity.getWindow().getDecorView();
        this.target = target;
        this.basePadding = target != null ? target.getPaddingBottom() : 0;
    }

    /** Starts following the keyboard. */
    public void attach() {
        if (target != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /** Listens again, without a second registration if it was already listening. */
    public void reattachListener() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        attach();
    }

    public void detach() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = decorView.getRootView().getHeight();
        int covered = screenHeight - visible.bottom;
        // Less than 15% of the screen is the navigation bar, not a keyboard.
        int padding = covered > screenHeight * 0.15 ? basePadding + covered : basePadding;
        if (target.getPaddingBottom() != padding) {
            target.setPadding(target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), padding);
        }
    }
}
