package app.util;

import android.content.DialogInterface;

/**
 * OK button of ContextUtils.showAlert: closes the alert.
 */
final class OkListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
