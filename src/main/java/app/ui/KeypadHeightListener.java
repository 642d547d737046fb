package app.ui;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Watches the soft keyboard for CommentsFragment on each layout pass. After the keyboard closes,
 * it shrinks the enclosing ViewPager.
 */
final class KeypadHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View rootView;
    final CommentsFragment fragment;

    KeypadHeightListener(CommentsFragment commentsFragment, View v) {
        fragment = commentsFragment;
        this.rootView = v;
    }

    @Override
    public final void onGlobalLayout() {
        Rect r = new Rect();

        // r will be populated with the coordinates of your view that area still visible.
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        // Requires the view to sit in a ViewPager inside a RelativeLayout. Any other hierarchy
        // throws ClassCastException.
        RelativeLayout content = (RelativeLayout) rootView.getParent().getParent();
        int maxHeight = content.getHeight();
        int height = rootView.getHeight();
        int width = rootView.getWidth();
        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        Log.d("mymy", "keypadHeight = " + keypadHeight + ":" + height + ":" + screenHeight);
        Log.d("mymy", "max = " + fragment.maxHeight + ":" + maxHeight);
        // On a 2000 px screen, more than 300 px hidden counts as an open keyboard.
        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
            // keyboard is opened
            if (!fragment.keypadVisible) {
                fragment.keypadVisible = true;
                Log.d("mymy", "keyboard;true");
            }
            // Marks that the pager should be resized once the keyboard closes again.
            fragment.resizePending = true;
        } else {
            // keyboard is closed

            if (fragment.maxHeight == 0) {
                // The first layout with the keyboard closed records the full height used for later
                // comparisons.
                fragment.maxHeight = height;
            } else if ((height < fragment.maxHeight) && fragment.resizePending) {
                ViewPager parent = (ViewPager) rootView.getParent();
                parent.getLayoutParams().height = 200;
                parent.requestLayout();
                fragment.resizePending = false;
                Log.d("mymy", "xxxx true");
            }
            if (fragment.keypadVisible) {
                fragment.keypadVisible = false;
                Log.d("mymy", "keyboard;false");
            }
        }
    }
}
