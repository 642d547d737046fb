package scanner;

import android.view.View;

/**
 * Host of a {@link ManualEntryFragment}: gets the clicks it hands on and reads the typed code from
 * R.id.text_code.
 */
public interface ManualEntryListener {
    void onClick(View view);
}
