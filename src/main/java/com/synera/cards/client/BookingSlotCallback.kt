/*
 * Receives a slot reply for BookingAppointmentDetailActivity: a non-null body opens the managing
 * screen through openManagingScreen, and the loading dialog is dismissed in every case, including
 * a null body and a failed call, which is logged.
 */
package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingSlotCallback(private val context: BookingAppointmentDetailActivity) : Callback<BookingSlotResponse?> {
    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        val body = response.body()

        if (body != null) {
            BookingAppointmentDetailActivity.openManagingScreen(context, body)
        }
        // hide loading
        BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
    }

    override fun onFailure(call: Call<BookingSlotResponse?>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        // hide loading
        BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
    }
}
