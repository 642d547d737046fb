/*
 * Text watcher that caps a quantity field at six characters and enables the button only while the
 * text parses to a positive integer.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

 final class LimitQuantityWatcher implements TextWatcher {
    final EditText editText;
    final Button button;

    LimitQuantityWatcher(EditText editText, Button button) {
        this.editText = editText;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Longer input is replaced by the six-digit maximum and the cursor is moved to the end;
        // setText fires this watcher again, which then sees six characters and stops.
        if (editText.getText().toString().length() > 6) {
            editText.setText("999999");
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            int value = Integer.parseInt(editText.getText().toString());
            if (value > 0) {
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }
        } catch (Exception e) {
            // Empty or non-numeric text makes parseInt throw, which disables the button.
            button.setEnabled(false);
        }
    }
}
