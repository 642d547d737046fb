/*
 * Fills BookingSlotActivity's slot list from a slot reply. A missing body or empty data shows the
 * tvWarnStatus warning. Otherwise the user's phone number is stored in the CustomerInformation
 * preferences, entries sharing an activity_id are merged into one, and the merged list, ordered by
 * ActivityNameComparator, is given to a SlotAdapter on rv_booking_slot. A failed call is only
 * logged and leaves the view unchanged.
 */
package com.synera.cards.client

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SlotAdapter
import app.listeners.ActivityNameComparator
import com.synera.cards.client.models.BookingSlotResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingSlotListCallback(private val context: BookingSlotActivity): Callback<BookingSlotResponse> {
    override fun onResponse(call: Call<BookingSlotResponse>, response: Response<BookingSlotResponse>) {
        // With no body, as for a non-2xx HTTP status, the code is logged and the warning is shown
        // before any layout manager is set.
        val body = response.body() ?: run {
            Log.e("error", "HTTP " + response.code())
            context.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
            return
        }

        val slotCount = BookingSlotActivity.defaultSlotCount
        val rvSlot = context.findViewById<View>(R.id.rv_booking_slot) as RecyclerView
        rvSlot.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        if (body.data != null && body.data!!.size > 0) {
            context.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.GONE
            var tmpActivity : Int
            var index : Int
            // activity ids, parallel to newData
            val hashID = ArrayList<Int?>()
            val newData = ArrayList<BookingSlotResponse.DataModel>()
            if (body.user != null) {
                // store user tel
                val editor = context.getSharedPreferences("CustomerInformation", Context.MODE_PRIVATE).edit()
                val tel = body.user?.tel
                if (tel.isNullOrEmpty()) {
                    editor.putString("tel", "")
                } else {
                    // Drops the first three characters and prefixes 0, so "123456789" becomes
                    // "0456789"; a null or empty tel is stored as an empty string.
                    val cropCode = tel.substring(3)
                    editor.putString("tel", "0$cropCode")
                }
                editor.commit()
            }
            // hashID[k] is the activity id of newData[k], so indexOf finds the merged entry; the
            // first entry with each id is kept and later ones are appended into it.
            for (i in 0 until body.data!!.size) {
                if (i == 0) {
                    hashID.add(body.data!![i].activity_id.toInt())
                    newData.add(body.data!![i])
                } else {
                    tmpActivity = body.data!![i].activity_id.toInt()
                    if (!hashID.contains(tmpActivity)) {
                        hashID.add(tmpActivity)
                        newData.add(body.data!![i])
                    } else {
                        // merge slots of the same activity into one entry
                        index = hashID.indexOf(tmpActivity)
                        // This changes the kept model object from body.data itself; for one
                        // activity, start times 09:00 and 13:00 become "09:00,13:00", while
                        // weekdays are joined with "::".
                        newData[index].start_time = newData[index].start_time + "," + body.data!![i].start_time
                        newData[index].end_time = newData[index].end_time + "," + body.data!![i].end_time
                        newData[index].weekdays = newData[index].weekdays + "::" + body.data!![i].weekdays
                    }
                }
            }
            val adapter = SlotAdapter(newData.sortedWith(ActivityNameComparator()), context)
            rvSlot.adapter = adapter

        } else {
            context.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
        }
    }

    override fun onFailure(call: Call<BookingSlotResponse>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
