package scanner;

import android.view.View;

/**
 * Host of a {@link ManualEntryFragment}: gets the click of the fragment's enter button
 * (R.id.button_entercode) and reads the typed code from R.id.text_code.
 */
public interface ManualEntryListener {
    void onClick(View view);
}
