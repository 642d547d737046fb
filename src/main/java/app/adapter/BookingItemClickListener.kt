package app.adapter

import android.content.Intent
import android.view.View
import app.images.ImageUrls
import com.synera.cards.client.BookingAppointmentDetailActivity

/**
 * Click on one appointment of the list: opens its detail screen with the extras that screen reads
 * (and forwards to the managing screen when the appointment is edited).
 */
class BookingItemClickListener(private val item: BookingAdapter.Booking) : View.OnClickListener {
    override fun onClick(v: View?) {
        val appointment = item.appointment
        val intent = Intent(item.context, BookingAppointmentDetailActivity::class.java)
        intent.putExtra("ARG_APPOINTMENT_ID", appointment.appointment_id)
        intent.putExtra("ARG_ACTIVITY_NAME", appointment.activity_name)
        intent.putExtra("ARG_CARD_ID", appointment.card_id)
        intent.putExtra("ARG_SLOT_ID", appointment.slot_id)
        intent.putExtra("ARG_DURATION", appointment.duration)
        intent.putExtra("ARG_START_TIME", appointment.start_time)
        intent.putExtra("ARG_END_TIME", appointment.end_time)
        intent.putExtra("ARG_FULL_PATH_IMAGE", ImageUrls.fullPath(item.context, appointment.image))
        intent.putExtra("ARG_PHONE", appointment.contact)
        intent.putExtra("ARG_REMARK", appointment.remark)
        intent.putExtra("ARG_STATUS_ACTIVE", appointment.status_active)
        intent.putExtra("ARG_APPOINTMENT_STATUS", appointment.status)
        item.context.startActivity(intent)
    }
}
