package com.synera.cards.client

import android.util.Log
import android.widget.Toast
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoveAppointmentCallback(private val context: BookingAppointmentDetailActivity) : Callback<ResultResponse?> {
    override fun onResponse(call: Call<ResultResponse?>, response: Response<ResultResponse?>) {
        // Success is decided by the code field inside the body, not the HTTP status; a missing
        // body counts as failure.
        val code = response.body()?.code
        // On 200 the toast shows, the loading dialog is dismissed, then the activity finishes; any
        // other code keeps the screen open.
        if (code == 200) {
            Toast.makeText(
                BookingAppointmentDetailActivity.getContext(context),
                "Remove appointment success",
                Toast.LENGTH_SHORT
            ).show()
            // hide loading
            BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()

            // Done remove appointment, finish activity
            context.finish()
        } else {
            Toast.makeText(
                BookingAppointmentDetailActivity.getContext(context),
                "Remove appointment fail",
                Toast.LENGTH_SHORT
            ).show()
            // hide loading
            BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
        }
    }

    override fun onFailure(call: Call<ResultResponse?>, t: Throwable) {
        Toast.makeText(BookingAppointmentDetailActivity.getContext(context), "Error remove appointment", Toast.LENGTH_SHORT).show()
        Log.e("error", t.toString())
        // hide loading
        BookingAppointmentDetailActivity.getDialogLoading(context).dismiss()
    }
}
