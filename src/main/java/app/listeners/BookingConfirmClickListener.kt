package app.listeners

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.synera.cards.client.BookingManagingActivity
import kotlin.jvm.internal.c0_2

/**
 * Holds what was captured when the dialog was built and passes it to onTimeConfirmed unchanged on
 * click.
 */
class BookingConfirmClickListener(val activity : BookingManagingActivity, val items:Array<String>, val idx : c0_2, val dialog : AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        BookingManagingActivity.onTimeConfirmed(activity, items, idx, dialog)
    }
}
