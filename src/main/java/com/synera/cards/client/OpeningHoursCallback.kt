package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OpeningHoursCallback(private val context: BookingManagingActivity) : Callback<BookingSlotResponse?> {
    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        // Opening hours are parsed before loadDateModels runs; both body and opening_hours must be
        // non-null or this throws.
        val body = response.body()
        // parse opening hours
        context.parseOpeningHours(body!!.opening_hours!!)
        // Load dates
        BookingManagingActivity.loadDateModels(context)
        // hide loading
        BookingManagingActivity.getDialogLoading(context).dismiss()
    }

    override fun onFailure(call: Call<BookingSlotResponse?>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        // hide loading
        BookingManagingActivity.getDialogLoading(context).dismiss()
    }
}
