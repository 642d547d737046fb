/*
 * Dialog button listener that does nothing, so pressing the button just closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

final class NoOpCancelListener implements DialogInterface.OnClickListener {
    @Override

    public void onClick(DialogInterface dialog, int which) {}
}
