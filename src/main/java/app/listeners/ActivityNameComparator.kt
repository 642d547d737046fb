package app.listeners

import com.synera.cards.client.models.BookingSlotResponse
import kotlin.comparisons.compareValues

class ActivityNameComparator : Comparator<BookingSlotResponse.DataModel> {
    override fun compare(first: BookingSlotResponse.DataModel, second: BookingSlotResponse.DataModel): Int {
        // Orders booking slots by activity_name using compareValues (a null name sorts first).
        return compareValues(first.activity_name,  second.activity_name)
    }
}
