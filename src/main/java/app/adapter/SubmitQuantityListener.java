/*
 * Click handler for the quantity dialog: passes the holder's product id and the parsed quantity to
 * the holder's listener, then hides the keyboard and dismisses the dialog.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class SubmitQuantityListener implements View.OnClickListener {
    final CheckoutAdapter.OrderViewHolder host;
    final EditText quantityInput;
    final AlertDialog dialog;

    SubmitQuantityListener(CheckoutAdapter.OrderViewHolder host, EditText quantityInput, AlertDialog dialog) {
        this.host = host;
        this.quantityInput = quantityInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Text that is not an integer makes parseInt throw before addItem, the keyboard hiding and
        // the dismiss can run.
        host.listener.addItem(host.productId, Integer.parseInt(quantityInput.getText().toString()));
        InputMethodManager inputMethodManager = (InputMethodManager) host.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(quantityInput.getWindowToken(), 0);
        dialog.dismiss();
    }
}
