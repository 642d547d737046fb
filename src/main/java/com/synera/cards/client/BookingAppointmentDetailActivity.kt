/*
 * Shows one booked appointment fetched by its id and, for a waiting appointment, lets the user
 * edit or remove it. onCreate copies the appointment and slot values from the intent extras into
 * fields, then requests the detail through a Retrofit client built here whose callbacks are posted
 * to the main looper; AppointmentDetailCallback binds the first returned record into the views.
 * Edit fetches the card's booking slots, and BookingSlotCallback hands them to openManagingScreen,
 * which packs the stored fields and the joined slot times into an intent for
 * BookingManagingActivity. Remove calls the API and RemoveAppointmentCallback shows the reply and
 * closes the screen. From the first onResume on, a broadcast receiver closes the screen when
 * "close_booking_before_success" arrives.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import api.BookingApi
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import app.config.ApiConfig
import app.images.ImageUrls
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.util.CardApi
import app.util.ContextUtils
import app.util.DateUtils2
import app.util.ImageLoadTask
import util.LoadingDialog
import app.util.StatusUtils

class BookingAppointmentDetailActivity : ToolAppActivity() {
    private lateinit var mContext: Context
    private lateinit var dialogLoading: LoadingDialog
    private var activityName: String = ""
    /**
     * Numeric extras default to -1 when missing, and that -1 is then sent to the API as text.
     */
    private var cardId: Int = -1
    private var slotId: Int = -1
    /**
     * The appointment's own start and end times are not drawn here; they are only passed on to the
     * managing screen.
     */
    private var startTime: Long = -1
    private var endTime: Long = -1
    /**
     * Used for the time range in bindAppointment, in place of any duration in the fetched record.
     */
    private var duration: Int = -1
    private var phone: String = ""
    private var remark: String = ""
    private var fullPathImage: String = ""
    private var appointmentStatus: String = ""
    private var appointmentId = -1
    /**
     * Together with appointmentStatus, decides whether the edit/remove menu is inflated.
     */
    private var statusActive: String = ""

    /**
     * At most one registration at a time: replaced in onResume and released in onDestroy.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_appointment_detail)
        mContext = this
        // Without a stored token the screen closes before any extras are read or any request is
        // made.
        if (CardApi.findToken(mContext) != null) {
            dialogLoading = LoadingDialog(mContext)
            appointmentId = intent.getIntExtra("ARG_APPOINTMENT_ID", -1)
            activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
            cardId = intent.getIntExtra("ARG_CARD_ID", -1)
            slotId = intent.getIntExtra("ARG_SLOT_ID", -1)
            duration = intent.getIntExtra("ARG_DURATION", -1)
            startTime = intent.getLongExtra("ARG_START_TIME", -1)
            endTime = intent.getLongExtra("ARG_END_TIME", -1)
            fullPathImage = intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
            intent.getIntArrayExtra("ARG_ARRAY_INT_DAY")
            phone = intent.getStringExtra("ARG_PHONE") ?: ""
            remark = intent.getStringExtra("ARG_REMARK") ?: ""
            statusActive = intent.getStringExtra("ARG_STATUS_ACTIVE")?: ""
            appointmentStatus = intent.getStringExtra("ARG_APPOINTMENT_STATUS") ?: ""
            // Hidden again by AppointmentDetailCallback on each of its paths.
            dialogLoading.show()
            // The detail request uses its own client with a logging interceptor
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                    .baseUrl(ApiConfig.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    // Replies on the main thread, as Retrofit does by itself only on Android's own VM.
                    .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                    .build()
            val apiInterface = retrofit.create(BookingApi::class.java)
            val token = CardApi.findToken(mContext)
            val uuid = CardApi.getDeviceUuid(mContext)
            if (token == null) {
                ContextUtils.logOutAndRestart()
                ContextUtils.sendAction(this, "com.synera.cards.client.LOGOUT")
                finish()
            }
            // Both ids travel as strings; a missing extra sends "-1".
            apiInterface.getAppointmentDetail(token, uuid, cardId.toString(), appointmentId.toString()).enqueue(AppointmentDetailCallback(this))
        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The menu appears only for a waiting ("W") appointment whose status flag is "A";
        // otherwise the bar has just the Up arrow.
        if (appointmentStatus == "W" && statusActive == "A") {
            menuInflater.inflate(R.menu.booking_appointment_detail_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Edit and remove run only for "W"; the Up arrow below is handled for any status.
        if (appointmentStatus == "W") {
            when (item.itemId) {
                R.id.bookingTab_bt_edit -> {
                    dialogLoading.show()
                    val apiInterface = ContextUtils.getClient().create(BookingApi::class.java)
                    // Asks for every slot of the card; openManagingScreen keeps only the slots
                    // whose activity name matches this appointment.
                    apiInterface.getBookingSlots(CardApi.findToken(mContext), CardApi.getDeviceUuid(mContext),
                            cardId.toString(), "", "0").enqueue(BookingSlotCallback(this))
                }
                R.id.bookingTab_bt_remove -> {
                    dialogLoading.show()
                    val apiInterface = ContextUtils.getClient().create(BookingApi::class.java)
                    apiInterface.removeAppointment(CardApi.findToken(mContext), CardApi.getDeviceUuid(mContext),
                            cardId.toString(), appointmentId.toString()).enqueue(RemoveAppointmentCallback(this))

                }
            }
        }
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter();
        intentFilter.addAction("close_booking_before_success")
        intentFilter.addCategory(getString(R.string.account_authority))
        // Unregistering the old receiver first keeps repeated resumes from stacking registrations.
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        // Nothing unregisters it on pause, so the broadcast also closes this screen while another
        // screen, such as the managing screen, is on top.
        registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy() {
        // Mirrors onResume; a screen that finished in onCreate never registered, so receiver is
        // still null here.
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }
        super.onDestroy()
    }

    private fun getDialogLoading(): LoadingDialog {
        return dialogLoading
    }

    private fun getMContext(): Context {
        return mContext
    }

    /**
     * Entry points for the top-level callback classes of this screen.
     */
    companion object {
        fun bindAppointment(activity: BookingAppointmentDetailActivity, model: BookingAppointmentResponse.DataModel) =
                activity.bindAppointment(model)

        fun getDialogLoading(activity: BookingAppointmentDetailActivity): LoadingDialog = activity.getDialogLoading()

        fun getContext(activity: BookingAppointmentDetailActivity): Context = activity.getMContext()

        fun openManagingScreen(activity: BookingAppointmentDetailActivity, response: BookingSlotResponse) =
                activity.openManagingScreen(response)
    }

    /**
     * statusLabel yields a pair of label text and drawable resource. start_time is multiplied by
     * 1000 before formatting, e.g. 1_700_000_000 becomes 1_700_000_000_000, so the model holds
     * seconds and the formatters take milliseconds.
     */
    private fun bindAppointment(model: BookingAppointmentResponse.DataModel) {
        val statusLabel = StatusUtils.statusLabel(model.status)
        val statusText = statusLabel.first
        val statusDrawable = statusLabel.second
        findViewById<ImageView>(R.id.imgActivity).let {
            ImageLoadTask(it).execute(ImageUrls.fullUrl(getMContext(), model.image))
        }
        findViewById<TextView>(R.id.tvActivityName).text = model.activity_name
        findViewById<TextView>(R.id.tvStatus).text = statusText
        findViewById<ImageView>(R.id.imgvStatus).setImageResource(statusDrawable)
        findViewById<TextView>(R.id.tvDate).text = DateUtils2.formatDateLong(model.start_time * 1000)
        findViewById<TextView>(R.id.tvTime).text = DateUtils2.formatTimeRange(duration, model.start_time * 1000)
        findViewById<TextView>(R.id.tvPhone).text = model.contact
        findViewById<EditText>(R.id.etRemark).setText(model.remark)
        // The remark is shown but cannot be edited on this screen.
        findViewById<EditText>(R.id.etRemark).isEnabled = false

    }

    private class AppointmentDetailCallback(private val mActivity: BookingAppointmentDetailActivity) : Callback<BookingAppointmentResponse> {
        override fun onResponse(call: Call<BookingAppointmentResponse>,
                                res: Response<BookingAppointmentResponse>) {
            mActivity.getDialogLoading().hide()
            if (res.isSuccessful && res.body() != null) {
                val response = res.body()
                if (response?.statusCode == 200) {
                    // A 200 reply with null or empty data returns here and leaves the views as
                    // laid out.
                    mActivity.bindAppointment(response.data?.firstOrNull() ?: return)
                } else if (response?.statusCode == 401) {
                    // Session rejected: clear it, broadcast the logout action and close this
                    // screen.
                    ContextUtils.logOutAndRestart()
                    ContextUtils.sendAction(mActivity, "com.synera.cards.client.LOGOUT")
                    mActivity.finish()
                } else {
                    Toast.makeText(mActivity, response?.statusMsg, Toast.LENGTH_SHORT).show()
                }
            } else {
                // HTTP error or empty body gives the generic error text.
                Toast.makeText(mActivity, mActivity.getString(R.string.global_err), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onFailure(call: Call<BookingAppointmentResponse>, t: Throwable) {
            mActivity.getDialogLoading().hide()
            Toast.makeText(mActivity, t.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The appointment's own times go under
     * "ARG_APPOINTMENT_START_TIME"/"ARG_APPOINTMENT_END_TIME", while "ARG_START_TIME",
     * "ARG_END_TIME" and "ARG_ARRAY_INT_DAY" carry the joined slot strings built below, all as
     * String extras.
     */
    private fun openManagingScreen(response: BookingSlotResponse) {
        val intent = Intent(mContext, BookingManagingActivity::class.java)
        intent.putExtra("ARG_APPOINTMENT_ID", appointmentId)
        intent.putExtra("ARG_ACTIVITY_NAME", activityName)
        intent.putExtra("ARG_CARD_ID", cardId)
        intent.putExtra("ARG_SLOT_ID", slotId)
        intent.putExtra("ARG_APPOINTMENT_START_TIME", startTime)
        intent.putExtra("ARG_APPOINTMENT_END_TIME", endTime)
        intent.putExtra("ARG_DURATION", duration)
        intent.putExtra("ARG_FULL_PATH_IMAGE", fullPathImage)
        // Always true from this screen, so the managing screen opens on an existing appointment.
        intent.putExtra("ARG_STATUS_EDIT_APPOINTMENT", true)
        intent.putExtra("ARG_PHONE", phone)
        intent.putExtra("ARG_REMARK", remark)
        // A null or empty slot list, or no slot of this activity, gives empty strings.
        val slots = response.data.orEmpty().filter { activityName == it.activity_name }
        // Join the times and weekdays of every slot of the same activity
        // Times join with "," and weekdays with "::". For example, matching slots with
        // start times s1 and s2 and weekdays w1 and w2 give "s1,s2" and "w1::w2".
        val sTime = slots.joinToString(",") { "${it.start_time}" }
        val eTime = slots.joinToString(",") { "${it.end_time}" }
        val sDay = slots.joinToString("::") { "${it.weekdays}" }
        intent.putExtra("ARG_START_TIME", sTime)
        intent.putExtra("ARG_END_TIME", eTime)
        intent.putExtra("ARG_ARRAY_INT_DAY", sDay)
        startActivity(intent)
    }

    private class BookingSlotCallback(private val mActivity: BookingAppointmentDetailActivity) : Callback<BookingSlotResponse> {
        override fun onResponse(call: Call<BookingSlotResponse>,
                                res: Response<BookingSlotResponse>) {
            mActivity.getDialogLoading().hide()
            if (res.isSuccessful && res.body() != null) {
                val response = res.body()
                if (response?.statusCode == 200) {
                    // Only a 200 reply opens the managing screen; the joined slot strings are
                    // built from this response.
                    mActivity.openManagingScreen(response = response)
                } else if (response?.statusCode == 401) {
                    // Same logout path as the detail request.
                    ContextUtils.logOutAndRestart()
                    ContextUtils.sendAction(mActivity, "com.synera.cards.client.LOGOUT")
                    mActivity.finish()
                } else {
                    Toast.makeText(mActivity, response?.statusMsg, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.global_err), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * On transport failure the managing screen is not opened.
         */
        override fun onFailure(call: Call<BookingSlotResponse>, t: Throwable) {
            mActivity.getDialogLoading().hide()
            Toast.makeText(mActivity, t.message, Toast.LENGTH_SHORT).show()
        }
    }

    private class RemoveAppointmentCallback(private val mActivity: BookingAppointmentDetailActivity) : DefaultCallback<BaseModel>(activity = mActivity, hideLoading = false) {
        /**
         * Shows the server's message and closes the detail screen.
         */
        override fun onSuccess(response: BaseModel) {
            Toast.makeText(mActivity, response.statusMsg, Toast.LENGTH_SHORT).show()
            mActivity.finish()
        }
    }
}
