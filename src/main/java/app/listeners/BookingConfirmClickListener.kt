/*
 * Holds the chosen items, index and dialog so that a click can pass them to the booking screen's
 * onTimeConfirmed.
 */
package app.listeners

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.synera.cards.client.BookingManagingActivity

class BookingConfirmClickListener(val activity : BookingManagingActivity, val items:Array<String>, val idx : Long, val dialog : AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onTimeConfirmed(items, idx, dialog)
    }
}
