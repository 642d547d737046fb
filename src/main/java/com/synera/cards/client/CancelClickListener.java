/*
 * Dialog button listener that only dismisses the dialog whose button was clicked.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
