package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OpeningHoursCallback(private val context: BookingManagingActivity) : Callback<BookingSlotResponse?> {
    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        // Opening hours are parsed before loadDateModels runs; if body or opening_hours is
        // missing, loading is hidden and nothing is parsed.
        val body = response.body()
        val openingHours = body?.opening_hours
        if (openingHours == null) {
            Log.e("error", "fun_ initOpeningHour code=" + response.code())
            // hide loading
            BookingManagingActivity.getDialogLoading(context).dismiss()
            return
        }
        // parse opening hours
        context.parseOpeningHours(openingHours)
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
