/*
 * Binds each booking to a row that shows its start day and month abbreviation, activity name,
 * start–end time range, and a status label with an icon. Appointment times are multiplied by 1000
 * before they go to DateTimeUtils.toDayDetails, so the stored values are treated as seconds. The
 * day, hour and minute for display come from that helper's result. Each bind puts a new
 * BookingItemClickListener, built from the booking, on the card.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.util.StatusUtils
import app.util.DateUtils2 as DateTimeUtils
import com.synera.cards.client.R
import com.synera.cards.client.models.BookingAppointmentResponse

class BookingAdapter(private val bookingList: ArrayList<Booking>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return bookingList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns BookingViewHolder instances.
        val viewHolder = holder as BookingViewHolder
        val item = bookingList[position]

        // The label must be a String and the icon a Number used as a drawable resource id; any
        // other types throw ClassCastException on the casts below.
        val statusInfo = StatusUtils.statusLabel(item.appointment.status)
        val statusName = statusInfo.first as String
        val statusImage = (statusInfo.second as Number).toInt()

        // The Long literal keeps the product in Long, so a seconds value such as 1,700,000,000
        // becomes 1,700,000,000,000 ms instead of overflowing Int.
        val dayDetails = DateTimeUtils.toDayDetails(item.appointment.start_time * 1000L)
        item.appointment.start_time

        viewHolder.dateView.text = dayDetails.day.toString()
        viewHolder.monthView.text = dayDetails.monthAbbrev
        // A null activity name is shown as "Undefined" rather than left blank.
        viewHolder.activityNameView.text = item.appointment.activity_name ?: "Undefined"

        val startTime = item.appointment.start_time * 1000L
        val endTime = item.appointment.end_time * 1000L
        val startDetails = DateTimeUtils.toDayDetails(startTime)
        val endDetails = DateTimeUtils.toDayDetails(endTime)
        // A start of 9:05 and an end of 10:30 give "09:05 - 10:30".
        val timeRange = formatTime(startDetails.hour, startDetails.minute) +
                " - " +
                formatTime(endDetails.hour, endDetails.minute)

        // The view named for a manager receives the time range here.
        viewHolder.managerNameView.text = timeRange
        viewHolder.statusView.text = statusName
        viewHolder.statusImage.setImageResource(statusImage)

        // Holders are recycled, so each bind replaces the previous listener with one tied to the
        // current booking.
        viewHolder.cardView.setOnClickListener(BookingItemClickListener(item))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_booking_appointments, parent, false)
        return BookingViewHolder(view)
    }

    class BookingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: CardView = itemView.findViewById(R.id.itemAppoint)
        val dateView: TextView = itemView.findViewById(R.id.tv_number_date)
        val monthView: TextView = itemView.findViewById(R.id.tv_month)
        val activityNameView: TextView = itemView.findViewById(R.id.tv_activity_name)
        val managerNameView: TextView = itemView.findViewById(R.id.tv_manager_name)
        val statusView: TextView = itemView.findViewById(R.id.tv_status)
        val statusImage: ImageView = itemView.findViewById(R.id.imgv_status)
    }

    private fun formatTime(hour: Int, minute: Int): String {
        // The %02d pattern zero-pads to two digits, so (9, 5) becomes "09:05"; String.format uses
        // the default locale.
        return String.format("%02d:%02d", hour, minute)
    }

    /**
     * Groups an appointment with the context, card id and filter that travel with it to the click
     * listener.
     */
    data class Booking(
        val context: Context,
        val appointment: BookingAppointmentResponse.DataModel,
        val cardId: String,
        val filter: String
    )
}
