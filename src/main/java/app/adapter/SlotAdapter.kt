/*
 * Shows booking slots as rows with an activity name and an image, plus detail and join buttons.
 * Each button starts a different activity from the hosting BookingSlotActivity. Both launches fill
 * their Intent through putSlotExtras, so the detail and managing screens receive the same set of
 * extras. The image URL is resolved with ImageUrls.fullImagePath both for the row's picture and
 * for the extra, so the two always match for a given slot.
 */
package app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.ImageLoader
import com.synera.cards.client.BookingDetailActivity
import com.synera.cards.client.BookingManagingActivity
import com.synera.cards.client.BookingSlotActivity
import com.synera.cards.client.R
import com.synera.cards.client.models.BookingSlotResponse
import app.images.ImageUrls

class SlotAdapter(
    private val slots: List<BookingSlotResponse.DataModel>,
    private val context: BookingSlotActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A single loader, created from the hosting activity, serves every row of this adapter.
     */
    private val imageLoader = ImageLoader(context)

    override fun getItemCount(): Int {
        return slots.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SlotViewHolder
        val slot = slots[position]

        viewHolder.nameView.text = slot.activity_name

        val imageUrl = ImageUrls.fullImagePath(context, slot.image)
        imageLoader.loadWithPlaceholder(imageUrl, viewHolder.imageView, null, 0, 0)

        // The lambdas capture the slot bound at this position, and a rebind replaces them, so a
        // recycled row never launches with a stale slot.
        viewHolder.detailButton.setOnClickListener {
            openDetailScreen(this, slot)
        }
        viewHolder.joinButton.setOnClickListener {
            openManagingScreen(this, slot)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_booking_slot, parent, false)
        return SlotViewHolder(view)
    }

    class SlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = itemView.findViewById(R.id.imageSlot)
        val nameView: TextView = itemView.findViewById(R.id.tvSlotName)
        val joinButton: TextView = itemView.findViewById(R.id.btSlotJoin)
        val detailButton: TextView = itemView.findViewById(R.id.btSlotDetail)
    }

    companion object {
    /**
     * Lives in the companion but reaches the adapter's private context through the passed
     * instance, which it uses both to build the Intent and to start the activity.
     */
    @JvmStatic
    fun openDetailScreen(adapter: SlotAdapter, slot: BookingSlotResponse.DataModel) {
        val intent = Intent(adapter.context, BookingDetailActivity::class.java)
        adapter.putSlotExtras(intent, slot)
        adapter.context.startActivity(intent)
    }

    @JvmStatic
    fun openManagingScreen(adapter: SlotAdapter, slot: BookingSlotResponse.DataModel) {
        val intent = Intent(adapter.context, BookingManagingActivity::class.java)
        adapter.putSlotExtras(intent, slot)
        adapter.context.startActivity(intent)
    }
    }

    /**
     * Writes the slot's fields under fixed "ARG_" keys that the launched screens read back.
     */
    fun putSlotExtras(intent: Intent, slotResponse: BookingSlotResponse.DataModel) {
        intent.putExtra("ARG_ACTIVITY_NAME", slotResponse.activity_name)
        // Card id, slot id and duration are converted with toInt, so they are stored as Int
        // extras.
        intent.putExtra("ARG_CARD_ID", slotResponse.card_id.toInt())
        intent.putExtra("ARG_SLOT_ID", slotResponse.slot_id.toInt())
        // Start time, end time and weekdays are stored with their field types unchanged, so
        // receivers must read those exact types.
        intent.putExtra("ARG_START_TIME", slotResponse.start_time)
        intent.putExtra("ARG_END_TIME", slotResponse.end_time)
        intent.putExtra("ARG_DURATION", slotResponse.duration.toInt())
        intent.putExtra("ARG_ARRAY_INT_DAY", slotResponse.weekdays)
        // Resolved the same way as in onBindViewHolder, so the next screen shows the same image
        // path as the row.
        val imageUrl = ImageUrls.fullImagePath(context, slotResponse.image)
        intent.putExtra("ARG_FULL_PATH_IMAGE", imageUrl)
    }
}
