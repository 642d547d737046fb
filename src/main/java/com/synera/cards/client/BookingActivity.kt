/*
 * Lists a card's appointments under two tabs, active ("A") and history ("I"), fetched from the
 * booking API into a RecyclerView. Tab selection, onResume and back press all go through
 * reloadAppointments, which starts a request and records the requested status in selectedStatus.
 * The callback draws the list only when its own status still equals selectedStatus, so a late
 * reply for a tab the user has left is dropped. The loading dialog is shown before each request
 * and hidden on every callback path. A server status of 401 logs the user out and closes the
 * screen.
 */
package com.synera.cards.client

import app.adapter.BookingAdapter
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.BookingApi
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.view.ToolAppActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.util.CardApi
import app.util.ContextUtils
import util.LoadingDialog

class BookingActivity : ToolAppActivity() {
    
    /**
     * Empty when the intent has no "card_id"; onCreate then closes the screen.
     */
    private var cardId = ""
    private var customName = ""
    private lateinit var mContext: BookingActivity
    private lateinit var dialogLoading: LoadingDialog
    /**
     * Status of the tab last requested; starts as "A" to match the first tab and the first load in
     * onCreate.
     */
    private var selectedStatus = "A"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)
        cardId = intent.getStringExtra("card_id") ?: ""
        customName = intent.getStringExtra("custom_name") ?: ""
        if (customName.isEmpty()) {
            supportActionBar!!.title = getString(R.string.tab_booking)
        } else {
            supportActionBar!!.title = customName
        }
        mContext = this
        // With no card the screen closes before dialogLoading and the tab listener are set up, so
        // the lateinit dialog stays uninitialised on that path.
        if (cardId.isEmpty()) {
            finish()
        } else {
            dialogLoading = LoadingDialog(mContext)
            val tabAppointmentStatus = findViewById<TabLayout>(R.id.bookingTab)
            // The layout's tabs: active appointments ("A") and history ("I").
            tabAppointmentStatus.getTabAt(0)?.tag = "A"
            tabAppointmentStatus.getTabAt(1)?.tag = "I"
            tabAppointmentStatus.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A tab without a tag falls back to the active list.
                    reloadAppointments((tab?.tag ?: "A").toString())
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
            val actionButton = findViewById<FloatingActionButton>(R.id.btAddActivity)
            actionButton.setOnClickListener {
                openBookingSlot()
            }
            reloadAppointments("A")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the tab last requested, for example after returning from the slot screen
        // opened by the button.
        reloadAppointments(selectedStatus)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Reloads only when the back press did not end the activity.
        if (!isFinishing) {
            reloadAppointments(selectedStatus)
        }
    }

    private fun reloadAppointments(appointmentStatus: String) {
        // The request's status is carried into its callback and also stored here; the callback
        // compares the two before drawing.
        loadAppointments(appointmentStatus)
        setSelectedStatus(appointmentStatus)
    }

    private fun loadAppointments(appointmentStatus: String) {
        dialogLoading.show()
        val apiInterface = ContextUtils.getClient().create(BookingApi::class.java)
        apiInterface.getAppointments(CardApi.findToken(this), CardApi.getDeviceUuid(this),
                cardId, "", appointmentStatus, "0").enqueue(BookingAppointmentCallback(this,
                appointmentStatus))
    }

    /**
     * Builds a new layout manager and adapter on each call; an empty list shows the warning text
     * and sets an empty adapter, clearing rows from the previous tab.
     */
    private fun showAppointments(response: BookingAppointmentResponse, appointmentStatus: String) {
        val recyclerView = findViewById<RecyclerView>(R.id.rv_appointment)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val items = arrayListOf<BookingAdapter.Booking>()
        if (response.data!!.size > 0) {
            findViewById<TextView>(R.id.tvWarnStatus).visibility = View.GONE
            response.data!!.forEach {
                // Each row gets this card's id and the tab status it was loaded under.
                items.add(BookingAdapter.Booking(this, appointment = it, cardId = cardId, filter = appointmentStatus))
            }
        } else {
            findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
        }
        recyclerView.adapter = BookingAdapter(items)
    }

    private fun openBookingSlot() {
        val intent = Intent(this@BookingActivity, BookingSlotActivity::class.java)
        // The slot screen reads the card under "ARG_CARD_ID", not the "card_id" key this screen
        // reads.
        intent.putExtra("ARG_CARD_ID", cardId)
        startActivity(intent)
    }

    private fun getDialogLoading(): LoadingDialog {
        return dialogLoading
    }

    private fun setSelectedStatus(appointmentStatus: String) {
        this.selectedStatus = appointmentStatus
    }

    /**
     * Entry points for the top-level callback and tab listener classes of this screen.
     */
    companion object {
        fun showAppointments(activity: BookingActivity, response: BookingAppointmentResponse, appointmentStatus: String) =
                activity.showAppointments(response, appointmentStatus)

        fun getDialogLoading(activity: BookingActivity): LoadingDialog = activity.getDialogLoading()

        fun reloadAppointments(activity: BookingActivity, appointmentStatus: String) = activity.reloadAppointments(appointmentStatus)

        fun setSelectedStatus(activity: BookingActivity, appointmentStatus: String) = activity.setSelectedStatus(appointmentStatus)
    }

    /**
     * Holds the screen and the status it asked for, so the reply can be matched against the tab
     * shown when it arrives.
     */
    private class BookingAppointmentCallback(private val mActivity: BookingActivity, private val AppointmentStatus: String) : Callback<BookingAppointmentResponse> {
        override fun onResponse(call: Call<BookingAppointmentResponse>,
                                res: Response<BookingAppointmentResponse>) {
            mActivity.getDialogLoading().hide()
            if (res.isSuccessful && res.body() != null) {
                val response = res.body()
                if (response?.statusCode == 200) {
                    // For example: "A" is requested, the user switches to "I" before the reply,
                    // selectedStatus becomes "I", and the "A" reply is ignored.
                    if (AppointmentStatus == mActivity.selectedStatus) {
                        mActivity.showAppointments(response = response, appointmentStatus = AppointmentStatus)
                    }
                } else if (response?.statusCode == 401) {
                    ContextUtils.logOutAndRestart()
                    ContextUtils.sendAction(mActivity, "com.synera.cards.client.LOGOUT")
                    mActivity.finish()
                } else {
                    // Any other server status shows the server's own message.
                    Toast.makeText(mActivity, response?.statusMsg, Toast.LENGTH_SHORT).show()
                }
            } else {
                // HTTP error or empty body gives the generic error text.
                Toast.makeText(mActivity, mActivity.getString(R.string.global_err), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Transport failures only hide the dialog and show the exception message; the list is left
         * as it was.
         */
        override fun onFailure(call: Call<BookingAppointmentResponse>, t: Throwable) {
            mActivity.getDialogLoading().hide()
            Toast.makeText(mActivity, t.message, Toast.LENGTH_SHORT).show()
        }
    }
}
