/*
 * Dismisses the dialog it is set on whenever that dialog is cancelled.
 */
package app.ui;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
	public final void onCancel(DialogInterface dialogInterface)
	{
		dialogInterface.dismiss();
	}
}
