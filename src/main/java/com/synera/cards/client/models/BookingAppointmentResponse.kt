package com.synera.cards.client.models

/**
 * Reply of the appointment calls. statusCode 200 is success, 401 means the session is gone, and
 * statusMsg is the text shown for any other code.
 */
data class BookingAppointmentResponse(
    var statusCode: Int = 0,
    var statusMsg: String? = null,
    var data: ArrayList<DataModel>? = null
) {
    /**
     * One appointment. start_time and end_time are epoch seconds; status is "A" approved, "W"
     * waiting, "R" rejected or "C" cancelled; status_active is the slot's own status.
     */
    data class DataModel(
        var appointment_id: Int = 0,
        var card_id: Int = 0,
        var slot_id: Int = 0,
        var activity_name: String? = null,
        var image: String? = null,
        var status: String = "",
        var start_time: Long = 0,
        var end_time: Long = 0,
        var contact: String? = null,
        var remark: String? = null,
        var duration: Int = 0,
        var status_active: String? = null
    )

    /** A reply that carries a single appointment in data. */
    data class ResponseOne(
        var statusCode: Int = 0,
        var statusMsg: String? = null,
        var data: DataModel? = null
    )
}
