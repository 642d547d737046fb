package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * No loading dialog is involved here; a response with a body goes straight to showSlotDetail, and
 * failure or a response without a body is only logged.
 */
class BookingSlotOneCallback(private val mContext: BookingDetailActivity) : Callback<BookingSlotResponse.SlotOneResponse?> {
    override fun onResponse(call: Call<BookingSlotResponse.SlotOneResponse?>, response: Response<BookingSlotResponse.SlotOneResponse?>) {
        val body = response.body()
        if (body == null) {
            Log.e("error", "HTTP " + response.code())
            return
        }
        mContext.showSlotDetail(body)
    }

    override fun onFailure(call: Call<BookingSlotResponse.SlotOneResponse?>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
