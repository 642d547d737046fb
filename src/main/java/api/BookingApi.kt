package api

import com.synera.cards.client.BaseModel
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Booking calls of the card server, made through Retrofit on the base ContextUtils.getClient()
 * builds. Every call sends the account token and the device uuid with the card id.
 */
interface BookingApi {

    /** The appointments of one card; status "A" lists the active ones, "I" the history. */
    @FormUrlEncoded
    @POST("api/booking/getappointments")
    fun getAppointments(@Field("token") token: String?, @Field("uuid") uuid: String?,
                        @Field("card_id") cardId: String, @Field("keyword") keyword: String,
                        @Field("status") status: String, @Field("offset") offset: String): Call<BookingAppointmentResponse>

    /** One appointment; data holds that single appointment. */
    @FormUrlEncoded
    @POST("api/booking/getappointment")
    fun getAppointmentDetail(@Field("token") token: String?, @Field("uuid") uuid: String?,
                             @Field("card_id") cardId: String, @Field("appointment_id") appointmentId: String): Call<BookingAppointmentResponse>

    /** The card's bookable slots, with the user's phone and the card's opening hours. */
    @FormUrlEncoded
    @POST("api/booking/getslots")
    fun getSlotList(@Field("token") token: String?, @Field("uuid") uuid: String?,
                    @Field("card_id") cardId: String, @Field("keyword") keyword: String,
                    @Field("offset") offset: String): Call<BookingSlotResponse>

    /** The same slot list, fetched before editing an appointment. */
    @FormUrlEncoded
    @POST("api/booking/getslots")
    fun getBookingSlots(@Field("token") token: String?, @Field("uuid") uuid: String?,
                        @Field("card_id") cardId: String, @Field("keyword") keyword: String,
                        @Field("offset") offset: String): Call<BookingSlotResponse>

    /** The slot list again, read for its opening_hours. */
    @FormUrlEncoded
    @POST("api/booking/getslots")
    fun getOpeningHours(@Field("token") token: String?, @Field("uuid") uuid: String?,
                        @Field("card_id") cardId: String, @Field("keyword") keyword: String,
                        @Field("offset") offset: String): Call<BookingSlotResponse>

    /** One slot; data holds that slot. */
    @FormUrlEncoded
    @POST("api/booking/getslot")
    fun getSlot(@Field("token") token: String?, @Field("uuid") uuid: String?,
                @Field("card_id") cardId: String, @Field("slot_id") slotId: String): Call<BookingSlotResponse.SlotOneResponse>

    /** Books a slot; start_time and end_time are epoch seconds. */
    @FormUrlEncoded
    @POST("api/booking/create")
    fun createAppointment(@Field("token") token: String?, @Field("uuid") uuid: String?,
                          @Field("card_id") cardId: String, @Field("slot_id") slotId: String,
                          @Field("contact") contact: String, @Field("remark") remark: String,
                          @Field("start_time") startTime: String, @Field("end_time") endTime: String,
                          @Field("amount") amount: String): Call<ResultResponse>

    /** Changes a booked appointment; the same fields as createAppointment plus its id. */
    @FormUrlEncoded
    @POST("api/booking/update")
    fun updateAppointment(@Field("token") token: String?, @Field("uuid") uuid: String?,
                          @Field("card_id") cardId: String, @Field("slot_id") slotId: String,
                          @Field("contact") contact: String, @Field("remark") remark: String,
                          @Field("start_time") startTime: String, @Field("end_time") endTime: String,
                          @Field("amount") amount: String, @Field("appointment_id") appointmentId: String): Call<ResultResponse>

    /** Cancels an appointment. */
    @FormUrlEncoded
    @POST("api/booking/remove")
    fun removeAppointment(@Field("token") token: String?, @Field("uuid") uuid: String?,
                          @Field("card_id") cardId: String, @Field("appointment_id") appointmentId: String): Call<BaseModel>
}
