/*
 * Click listener that opens the image picker through pickImage on its CommentsFragment.
 */
package app.ui;

import android.view.View;

final class PickImageClickListener implements View.OnClickListener {
    final CommentsFragment fragment;

    PickImageClickListener(CommentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.pickImage();
    }
}
