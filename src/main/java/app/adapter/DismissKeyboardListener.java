/*
 * Click handler that hides the soft keyboard for the clicked view's window, using the input method
 * service reached through the holder's context, and then dismisses the dialog it was built with.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

 final class DismissKeyboardListener implements View.OnClickListener {
    final CheckoutAdapter.OrderViewHolder host;
    final AlertDialog dialog;

    DismissKeyboardListener(CheckoutAdapter.OrderViewHolder host, AlertDialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) host.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        dialog.dismiss();
    }
}
