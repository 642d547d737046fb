package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches the masked ID field of the add-in dialog: once the user edits it again, the
 * "Invalid input" error that the submit check set on it is cleared.
 */
public class MaskTextWatcher implements TextWatcher {
    private final EditText field;

    public MaskTextWatcher(EditText field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (field.getError() != null) {
            field.setError(null);
        }
    }
}
