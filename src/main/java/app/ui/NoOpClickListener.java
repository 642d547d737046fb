package app.ui;

import android.content.DialogInterface;

/**
 * Dialog button handler with an empty body, for buttons needing a listener but no action.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
