package app.util;

import android.content.DialogInterface;

/**
 * OK button of ContextUtils.showAlertWithTitle, the only way to close that dialog.
 */
final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
