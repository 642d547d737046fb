/*
 * Dialog click handler whose onClick ignores both the dialog and the button.
 */
package app.ui;

import android.content.DialogInterface;

final class NoopDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
