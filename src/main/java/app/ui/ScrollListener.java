/*
 * Forwards every scroll change of a NestedScrollView to the given ShopHomeFragment's
 * onScrollChanged, passing only the view and dropping the scroll offsets.
 */
package app.ui;

import androidx.core.widget.NestedScrollView;

public final class ScrollListener implements androidx.core.widget.NestedScrollView.OnScrollChangeListener {

    public final ShopHomeFragment fragment;

    public ScrollListener(ShopHomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        fragment.onScrollChanged(v);

    }

}
