package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingAppointmentResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppointmentDetailCallback(private val context: BookingAppointmentDetailActivity) : Callback<BookingAppointmentResponse.ResponseOne?> {
    override fun onResponse(call: Call<BookingAppointmentResponse.ResponseOne?>, response: Response<BookingAppointmentResponse.ResponseOne?>) {
        // Both the body and its data field must be non-null; when either is null, only the
        // loading dialog is dismissed.
        val body = response.body()?.data
        if (body == null) {
            BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
            return
        }

        // Update UI
        BookingAppointmentDetailActivity.bindAppointment(context, body)

        // hide loading
        BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
    }

    override fun onFailure(call: Call<BookingAppointmentResponse.ResponseOne?>, t: Throwable) {
        Log.e("error", t.toString())
        // hide loading
        BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
    }
}
