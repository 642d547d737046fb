/*
 * Dialog handler that dismisses the dialog, then finishes BookingManagingActivity, whichever
 * button is pressed.
 */
package com.synera.cards.client

import android.content.DialogInterface

class ManagingExitListener(private val context: BookingManagingActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        context.finish()
    }
}
