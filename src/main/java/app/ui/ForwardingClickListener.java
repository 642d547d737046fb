/*
 * Forwards every click to the target fragment's openHotSearch, ignoring the clicked view.
 */
package app.ui;

import android.view.View;

public final class ForwardingClickListener implements View.OnClickListener {
    public final ShopHomeFragment target;

    public ForwardingClickListener(ShopHomeFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        this.target.openHotSearch();
    }
}
