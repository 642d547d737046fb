/*
 * Handles the reply to creating or editing an appointment in BookingManagingActivity. Both paths
 * re-enable the btDetailJoin button and dismiss the loading dialog; success goes to
 * goToJoinStatus, and anything else shows an alert titled with the create-failure string.
 */
package com.synera.cards.client

import android.util.Log
import android.view.View
import android.widget.Button
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.util.ContextUtils

class CreateAppointmentCallback(private val context: BookingManagingActivity) : Callback<ResultResponse?> {
    override fun onResponse(call: Call<ResultResponse?>, response: Response<ResultResponse?>) {
        val body = response.body()
        val join = context.findViewById<View>(R.id.btDetailJoin) as Button
        join.isEnabled = true
        // Success needs the body's own code to be 200, not only a 2xx HTTP status; isEditing
        // decides whether the message names editing or creating.
        if (body != null && body.code == 200) {
            val message = if (BookingManagingActivity.isEditing(context)) context.getString(R.string.booking_managing_edit_appointment_success) else context.getString(
                    R.string.booking_managing_create_appointment_success
            )
            context.goToJoinStatus(body.code, message)
        } else {
            val title = context.getString(R.string.booking_managing_create_appointment_fail)
            // Falls back to the HTTP reason phrase when the body or its msg is null.
            val msg = body?.msg ?: response.message()
            ContextUtils.showAlertWithTitle(
                    BookingManagingActivity.getContext(
                            context
                    ), title, msg
            )
        }

        // hide loading
        BookingManagingActivity.getDialogLoading(context).dismiss()
    }

    override fun onFailure(call: Call<ResultResponse?>, t: Throwable) {
        Log.e("error", t.toString())
        val join = context.findViewById<View>(R.id.btDetailJoin) as Button
        join.isEnabled = true
        // A transport failure shows the throwable's text as the alert message.
        ContextUtils.showAlertWithTitle(
                BookingManagingActivity.getContext(
                        context
                ), context.getString(R.string.booking_managing_create_appointment_fail), t.toString()
        )
        // hide loading
        BookingManagingActivity.getDialogLoading(context).dismiss()
    }
}
