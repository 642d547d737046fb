/*
 * Finishes the held BookingJoinStatusActivity when the attached view is clicked, closing that
 * screen.
 */
package app.listeners

import android.view.View
import com.synera.cards.client.BookingJoinStatusActivity

class FinishActivityClickListener(val activity: BookingJoinStatusActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = this.activity
        activity.finish()
    }
}
