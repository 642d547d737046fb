/*
 * Opens the slot list for one card. The card id arrives as a string extra, and if it is empty or
 * missing the screen finishes before any request is made. Otherwise BookingApi.getSlotList is
 * called with the stored token, the device UUID, the card id, an empty string and "0", and the
 * reply goes to BookingSlotListCallback, which receives this activity. While resumed, the screen
 * holds a receiver for the "close_booking_before_success" action in the account_authority
 * category, which finishes it; onDestroy unregisters that receiver.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.synera.cards.client.view.ToolAppActivity
import api.BookingApi
import app.util.CardApi as AccountUtils
import app.util.ContextUtils

class BookingSlotActivity : ToolAppActivity() {

    private var receiver: BroadcastReceiver? = null
    /**
     * Kept as a string because it is passed straight to getSlotList; an empty value means no card
     * was given, and onCreate then finishes the screen.
     */
    private var cardId : String = ""

    companion object {
        /** Slots listed before the first reply arrives. */
        const val defaultSlotCount = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_slot)

        cardId = (intent.getStringExtra("ARG_CARD_ID")) ?: ""

        if (cardId.isEmpty())
            finish()
        else {
            val call = ContextUtils.getClient().create(BookingApi::class.java).getSlotList(AccountUtils.findToken(this), AccountUtils.getDeviceUuid(this), cardId,"","0")
            call.enqueue(BookingSlotListCallback(this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Unregisters the receiver most recently registered by onResume, if there is one, then
        // clears the field.
        receiver?.let {
            unregisterReceiver(receiver)
            receiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this@BookingSlotActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // only one receiver stays registered across repeated resumes
        receiver?.let { unregisterReceiver(it) }
        val intentFilter = IntentFilter()
        intentFilter.addAction("close_booking_before_success")
        intentFilter.addCategory(this@BookingSlotActivity.getString(R.string.account_authority))
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        registerReceiver(receiver, intentFilter)
    }

}
