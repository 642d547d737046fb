/*
 * Focus listener that, when the field gains focus, puts the cursor after the last character of its
 * text.
 */
package app.adapter;

import android.view.View;
import android.widget.EditText;

 final class SelectAllOnFocusListener implements View.OnFocusChangeListener {
    final EditText editText;

    SelectAllOnFocusListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            editText.setSelection(editText.getText().length());
        }
    }
}
