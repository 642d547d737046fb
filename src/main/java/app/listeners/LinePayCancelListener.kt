/*
 * On a dialog button click, opens order history with an empty id, dismisses the dialog, then
 * finishes the payment activity, reporting RESULT_CANCELED to its caller.
 */
package app.listeners

import android.app.Activity
import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity

class LinePayCancelListener(val activity : LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.openOrderHistory("")
        dialog.dismiss()
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
