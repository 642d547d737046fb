/*
 * Shows the details of one booking slot. onCreate copies the booking arguments from the launching
 * intent into fields, requests that slot through BookingApi.getSlot and passes this activity to
 * BookingSlotOneCallback. showSlotDetail takes the slot response and fills the image, name and
 * description views. The join button forwards the same fields unchanged to
 * BookingManagingActivity. While the screen is resumed, a receiver for the
 * "close_booking_before_success" action in the account_authority category finishes it, and
 * onDestroy unregisters that receiver.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import api.BookingApi
import app.images.ImageUrls
import app.util.CardApi as AccountUtils
import app.util.ContextUtils
import app.util.ImageLoadTask

class BookingDetailActivity : ToolAppActivity() {

    /**
     * Set to this activity in onCreate; the join button's listener passes it to
     * launchBookingManaging, which reads the private fields through it.
     */
    private lateinit var mContext: BookingDetailActivity
    private var receiver: BroadcastReceiver? = null
    private var activityName = ""
    /**
     * The -1 and "-1" values only last until onCreate reads the intent; after that, a missing int
     * extra becomes 0 and a missing string extra becomes empty.
     */
    private var cardId = -1
    private var slotId = -1
    private var startTime = "-1"
    private var endTime = "-1"
    private var duration = -1
    private var arrayIntDay = ""
    private var fullPathImage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_detail)
        mContext = this@BookingDetailActivity

        // Without a stored token the activity finishes at once and makes no request, so every
        // field keeps its initial value.
        if (AccountUtils.findToken(this) == null) {
            finish();
        } else {
            activityName = (intent.getStringExtra("ARG_ACTIVITY_NAME")) ?: ""
            cardId = intent.getIntExtra("ARG_CARD_ID", 0)
            slotId = intent.getIntExtra("ARG_SLOT_ID", 0)
            duration = intent.getIntExtra("ARG_DURATION", 0)
            startTime = (intent.getStringExtra("ARG_START_TIME")) ?: ""
            endTime = (intent.getStringExtra("ARG_END_TIME")) ?: ""
            fullPathImage = (intent.getStringExtra("ARG_FULL_PATH_IMAGE")) ?: ""
            arrayIntDay = (intent.getStringExtra("ARG_ARRAY_INT_DAY")) ?: ""

            // Both ids are sent as strings, so missing extras arrive as "0"; the token is looked
            // up again here rather than reused from the check above.
            val call = ContextUtils.getClient().create(BookingApi::class.java).getSlot(
                AccountUtils.findToken(this),
                AccountUtils.getDeviceUuid(this),
                cardId.toString(),
                slotId.toString()
            )

            // The reply is handled asynchronously by BookingSlotOneCallback, which receives this
            // activity; showSlotDetail is the method here that accepts a slot response.
            call.enqueue(BookingSlotOneCallback(this))

            val btDetailJoin = findViewById<Button>(R.id.btDetailJoin)
            // The button is wired only when a token exists, because the else branch is the only
            // place it is set up.
            btDetailJoin.setOnClickListener {
                launchBookingManaging(mContext)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Unregisters the receiver most recently registered by onResume, if there is one, and
        // clears the field afterwards.
        receiver?.let {
            unregisterReceiver(receiver)
            receiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this@BookingDetailActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // only one receiver stays registered across repeated resumes
        receiver?.let { unregisterReceiver(it) }
        val intentFilter = IntentFilter()
        intentFilter.addAction("close_booking_before_success")
        intentFilter.addCategory(this@BookingDetailActivity.getString(R.string.account_authority))
        // Any matching broadcast closes this screen, including the action that
        // BookingJoinStatusActivity passes to ContextUtils.sendAction on success.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        registerReceiver(receiver, intentFilter)
    }

    fun showSlotDetail(response: BookingSlotResponse.SlotOneResponse) {
        // Each of the three lines asserts that response.data is non-null, and the image path goes
        // through ImageUrls.fullPath before ImageLoadTask loads it into imgActivity.
        ImageLoadTask(findViewById<ImageView>(R.id.imgActivity)).execute(ImageUrls.fullPath(mContext, response.data!!.image))
        findViewById<TextView>(R.id.tvSlotActivityName).text = response.data!!.activity_name
        findViewById<TextView>(R.id.tvSlotDetail).text = response.data!!.description
    }

    companion object {
        /**
         * Copies all eight booking fields under the same extra keys onCreate read them from, so
         * the next screen receives exactly what this one was launched with.
         */
        fun launchBookingManaging(activity: BookingDetailActivity) {
            val intent = Intent(activity, BookingManagingActivity::class.java)
            intent.putExtra("ARG_ACTIVITY_NAME", activity.activityName)
            intent.putExtra("ARG_CARD_ID", activity.cardId)
            intent.putExtra("ARG_SLOT_ID", activity.slotId)
            intent.putExtra("ARG_START_TIME", activity.startTime)
            intent.putExtra("ARG_END_TIME", activity.endTime)
            intent.putExtra("ARG_DURATION", activity.duration)
            intent.putExtra("ARG_FULL_PATH_IMAGE", activity.fullPathImage)
            intent.putExtra("ARG_ARRAY_INT_DAY", activity.arrayIntDay)
            activity.startActivity(intent)
        }
    }

}
