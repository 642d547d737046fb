/*
 * Dialog button listener that, for any button, sets the review fragment's activity result to
 * RESULT_OK with an empty Intent and finishes that activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class FinishOnClickListener2 implements DialogInterface.OnClickListener {

    final ReviewCheckoutFragment fragment;

    FinishOnClickListener2(ReviewCheckoutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        fragment.activity.setResult(Activity.RESULT_OK, intent);
        fragment.activity.finish();
    }
}
