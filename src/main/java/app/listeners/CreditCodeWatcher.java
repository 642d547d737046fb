package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Watches one of the three parts of the masked card number (first 4, middle 2 and last 4 digits).
 * A part that reaches its length hands the focus to the next part; a part emptied again hands it
 * back to the previous one, except the first part (isFirst). Any edit hides the error indicator
 * that the submit check shows for a wrong part length.
 */
public class CreditCodeWatcher implements TextWatcher {
    private final EditText field;
    private final int length;
    private final boolean isFirst;
    private final EditText firstPart;
    private final EditText secondPart;
    private final EditText thirdPart;
    private final ImageView errorIndicator;

    public CreditCodeWatcher(EditText field, int length, boolean isFirst, EditText firstPart,
                             EditText secondPart, EditText thirdPart, ImageView errorIndicator) {
        this.field = field;
        this.length = length;
        this.isFirst = isFirst;
        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.thirdPart = thirdPart;
        this.errorIndicator = errorIndicator;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        errorIndicator.setVisibility(View.INVISIBLE);
        if (s.length() >= length) {
            if (field == firstPart) {
                secondPart.requestFocus();
            } else if (field == secondPart) {
                thirdPart.requestFocus();
            }
        } else if (s.length() == 0 && !isFirst) {
            if (field == thirdPart) {
                secondPart.requestFocus();
            } else if (field == secondPart) {
                firstPart.requestFocus();
            }
        }
    }
}
