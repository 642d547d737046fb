/*
 * Dialog button handler that sets RESULT_OK with an empty Intent on the fragment's
 * CheckoutActivity and finishes it, closing checkout after a successful result.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class FinishOnClickListener implements DialogInterface.OnClickListener {

    final CheckoutFragment fragment;

    FinishOnClickListener(CheckoutFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent();

        fragment.activity.setResult(Activity.RESULT_OK, i);
        fragment.activity.finish();

    }

}
