/*
 * Shows the outcome of a booking request from the integer "status" extra. Only the exact value 200
 * shows the requested icon and broadcasts "close_booking_before_success", the action that the
 * booking detail and slot screens register receivers for. Any other value, including the
 * missing-extra default of -1, shows the fail icon. The Got It button and the home item both
 * finish the screen.
 */
package com.synera.cards.client

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.synera.cards.client.view.ToolAppActivity
import app.listeners.FinishActivityClickListener
import app.util.ContextUtils

class BookingJoinStatusActivity : ToolAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_join_status)

        val status = intent.getIntExtra("status", -1)

        if (status == 200) {
            val drawable =
                ResourcesCompat.getDrawable(this@BookingJoinStatusActivity.resources, R.drawable.ic_calendar_status_requested, null)
            findViewById<ImageView>(R.id.imgJoinStatus).setImageDrawable(drawable)
            // The broadcast is sent only on success, so the earlier booking screens are not asked
            // to close after a failure.
            ContextUtils.sendAction(this@BookingJoinStatusActivity, "close_booking_before_success")
        } else {
            val drawable =
                ResourcesCompat.getDrawable(this@BookingJoinStatusActivity.resources, R.drawable.ic_calendar_status_fail, null)
            findViewById<ImageView>(R.id.imgJoinStatus).setImageDrawable(drawable)
        }

        findViewById<Button>(R.id.btGotIt).setOnClickListener(FinishActivityClickListener(this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this@BookingJoinStatusActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
