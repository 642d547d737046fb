/*
 * Receives the appointment list reply for BookingActivity and hands it, with the status string
 * given at construction, to BookingActivity.showAppointments before dismissing the loading dialog;
 * a failed call only logs and dismisses the dialog, leaving the shown list as it was.
 */
package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingAppointmentResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingAppointmentCallback(private val context: BookingActivity, private val currentAppoint: String) : Callback<BookingAppointmentResponse?> {

    override fun onResponse(call: Call<BookingAppointmentResponse?>, response: Response<BookingAppointmentResponse?>) {
        val body = response.body()

        BookingActivity.showAppointments(context, body!!, currentAppoint)
        // hide loading
        BookingActivity.getDialogLoading(context).dismiss()

    }

    override fun onFailure(call: Call<BookingAppointmentResponse?>, t: Throwable) {
        Log.e("error", t.toString())
        // hide loading
        BookingActivity.getDialogLoading(context).dismiss()
    }
}
