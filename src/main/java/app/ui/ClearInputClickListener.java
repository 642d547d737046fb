/*
 * Click handler on the store screen: shows the fragment's reconnect state, clears its loading
 * flag, then reloads the page at its current offset.
 */
package app.ui;

import android.view.View;

final class ClearInputClickListener implements View.OnClickListener {
    final StoreFragment fragment;

    ClearInputClickListener(StoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.showReconnect();
        this.fragment.loading = false;
        this.fragment.loadPage(this.fragment.offset, null);
    }
}
