package app.listeners

import com.synera.cards.client.models.BookingSlotResponse
import comparison.LocaleStringComparator

class ActivityNameComparator<T> : Comparator<BookingSlotResponse.DataModel> {
    override fun compare(first: BookingSlotResponse.DataModel, second: BookingSlotResponse.DataModel): Int {
        // Orders booking slots by activity_name using LocaleStringComparator.compareValues.
        return LocaleStringComparator.compareValues(first.activity_name,  second.activity_name)
    }
}
