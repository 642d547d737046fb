package com.synera.cards.client.models

/**
 * Reply of the slot list calls: the bookable slots, the user's phone and the card's opening hours.
 */
data class BookingSlotResponse(
    var statusCode: Int = 0,
    var statusMsg: String? = null,
    var data: ArrayList<DataModel>? = null,
    var user: User? = null,
    var opening_hours: OpeningHours? = null
) {
    /**
     * One slot. Ids and duration (minutes) are numeric strings; start_time and end_time are epoch
     * seconds as strings; weekdays names the days, e.g. "MON,TUE,WED".
     */
    data class DataModel(
        var slot_id: String = "",
        var card_id: String = "",
        var activity_id: String = "",
        var activity_name: String? = null,
        var image: String? = null,
        var description: String? = null,
        var start_time: String = "",
        var end_time: String = "",
        var weekdays: String = "",
        var duration: String = ""
    )

    data class User(var tel: String? = null)

    /** Opening and closing time ("HH:mm") per weekday; null for a day with no hours given. */
    data class OpeningHours(
        var SUN: List<String>? = null,
        var MON: List<String>? = null,
        var TUE: List<String>? = null,
        var WED: List<String>? = null,
        var THU: List<String>? = null,
        var FRI: List<String>? = null,
        var SAT: List<String>? = null
    )

    /** Reply of getSlot: data is the one slot. */
    data class SlotOneResponse(
        var statusCode: Int = 0,
        var statusMsg: String? = null,
        var data: DataModel? = null
    )
}
