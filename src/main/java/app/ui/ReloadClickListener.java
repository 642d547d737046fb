package app.ui;

import android.view.View;

/**
 * Every click reloads the help desk fragment and ignores the clicked view.
 */
final class ReloadClickListener implements View.OnClickListener {

    final HelpDeskFragment fragment;

    ReloadClickListener(HelpDeskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.reload();
    }
}
