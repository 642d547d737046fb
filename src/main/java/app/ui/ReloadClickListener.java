package app.ui;

import android.view.View;

/**
 * Every click opens the image picker of the help desk composer and ignores the clicked view.
 */
final class ReloadClickListener implements View.OnClickListener {

    final HelpDeskFragment fragment;

    ReloadClickListener(HelpDeskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.pickImage();
    }
}
