/*
 * Lets a user with a stored token pick a day and a time slot for a booking, then creates a new
 * appointment or updates an existing one through BookingApi. onCreate reads the slot windows,
 * weekday sets and duration from the intent and starts an opening-hours request. loadDateModels
 * fills dateModels, either from scratch or around the appointment being edited, and picks a first
 * free start time. The date and time pickers change dateMillis, dayIndex and timeOffsetSeconds,
 * and submitBooking combines these into epoch seconds for the request. weekOpeningHours must hold
 * all seven weekdays before loadDateModels or either picker runs, because every time calculation
 * indexes it by dayIndex.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import api.BookingApi
import app.util.CardApi as ApiHelper
import app.util.ContextUtils
import app.util.DateUtils2
import app.util.DateUtils2.DayDetails
import app.util.ImageLoadTask
import util.LoadingDialog
import com.google.i18n.phonenumbers.PhoneNumberUtil as PhoneValidator
import retrofit2.Call as ApiCall
import com.facebook.appevents.AppEventsLogger
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.models.ResultResponse
import com.synera.cards.client.view.ToolAppActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BookingManagingActivity : ToolAppActivity() {
    /**
     * Opening hour and minute of the current day's first slot. populateEditSlots instead leaves
     * them at the edited appointment's start.
     */
    private var startHour: Int = 0
    /**
     * Weekday of the chosen date. It is the first index into weekOpeningHours, so it must be 0 to
     * 6 in the Sunday-first order that parseOpeningHours builds.
     */
    private var dayIndex: Int = 0
    private var startMinute: Int = 0
    /**
     * Entry the date picker opens on. It stays -1 until onCreate sets it to 0 for a new booking,
     * or until populateEditSlots sets it to the edited appointment's date.
     */
    private var defaultDateIndex: Int = -1
    /**
     * Read from ARG_APPOINTMENT_START_TIME in edit mode. Despite the name, the code treats it as
     * epoch seconds and multiplies it by 1000 wherever it is used.
     */
    private var startTimeMillis: Long = -1
    /**
     * Start sent to the server, in epoch seconds. Only submitBooking computes it.
     */
    private var startSeconds: Long = -1
    private var editMode: Boolean = false
    /**
     * Millis of the chosen entry in dateModels, taken from its timeMillis.
     */
    private var dateMillis: Long = -1

    /**
     * Seconds after the day's midnight at which the chosen slot starts, for example 37,800 for
     * 10:30. It is set to -1 when the chosen day has no slot left, and submitBooking refuses to
     * send while it is negative.
     */
    private var timeOffsetSeconds: Long = -1
    /**
     * Bookable days, rebuilt by loadDateModels. Every date lookup indexes this list, so an empty
     * list makes those lookups throw IndexOutOfBoundsException.
     */
    private lateinit var dateModels: ArrayList<DayDetails>

    private lateinit var mContext: BookingManagingActivity
    /**
     * Opening hours per weekday, laid out as [weekday][0 for open, 1 for close][0 for hour, 1 for
     * minute]. parseOpeningHours appends seven entries, Sunday first.
     */
    private val weekOpeningHours = ArrayList<ArrayList<Array<Int>>>()
    /**
     * One weekday set per slot window, in the same order as the comma-separated entries of
     * startTimeText and endTimeText. Both populate methods index it by the window's position.
     */
    private val dayRanges = ArrayList<IntArray>()
    private lateinit var dialogLoading: LoadingDialog
    /**
     * Non-null only while registered, so onResume registers it once and onDestroy unregisters it
     * once.
     */
    private var closeReceiver: BroadcastReceiver? = null
    /**
     * Kept current by the date picker's change listener. showTimePicker reads the day start from
     * this index.
     */
    private var pickedDateIndex: Int = 0
    /**
     * Row of the time picker. onTimeConfirmed reads this field rather than the picker's value.
     */
    private var pickedTimeIndex: Int = 0
    /**
     * Index into dateModels for the first date on screen: 0 in new mode, the edited appointment's
     * day in edit mode.
     */
    private var dateIndex: Int = 0
    private var activityName: String = ""
    private var appointmentId: Int = -1
    private var cardId: Int = -1
    private var slotId: Int = -1
    /**
     * Comma-separated epoch seconds of each slot window's start. onCreate replaces this initial
     * value with the intent extra or an empty string.
     */
    private var startTimeText: String = "-1"
    private var endTimeText: String = "-1"
    /**
     * Length of one slot in minutes. Each step of every time calculation advances by this amount.
     */
    private var durationMinutes: Int = -1
    private var phone: String = ""
    private var remark: String = ""
    private var imagePath: String = ""

    companion object {
        /**
         * Separator between the weekday sets packed into the ARG_ARRAY_INT_DAY extra.
         */
        const val FORMAT_SYMBOL="::"

        /**
         * Starts from an empty dateModels list and fills it for either mode. An
         * IndexOutOfBoundsException, for example from an empty dateModels or a missing dayRanges
         * entry, shows the dialog with ManagingExitListener. Any other failure shows the one with
         * ManagingDismissListener, for example a timestamp string that is empty or not a number
         * and so fails toLong.
         */
        fun loadDateModels(activity: BookingManagingActivity) {
            try {
                activity.dateModels = ArrayList<DayDetails>()
                if (!activity.editMode)
                    activity.populateNewSlots()
                else
                    activity.populateEditSlots()
            } catch (ex: IndexOutOfBoundsException) {
                ContextUtils.showDialog("Not have day available", activity.mContext, ManagingExitListener(activity))
            } catch (ex: Exception) {
                ContextUtils.showDialog("Not available!!", activity.mContext, ManagingDismissListener(activity))
            }
        }

        /**
         * These companion functions take the activity as a parameter and expose its private state
         * to code that holds a reference to it.
         */
        fun isEditing(activity: BookingManagingActivity): Boolean = activity.editMode

        fun getContext(activity: BookingManagingActivity): Context = activity.mContext

        fun getDialogLoading(activity: BookingManagingActivity): LoadingDialog = activity.dialogLoading

        fun onTimeTextClick(activity: BookingManagingActivity, view: View) = activity.onTimeTextClick(view)
    }

    fun onDateArrowClick(view: View) {
        showDatePicker()
    }

    fun onTimeArrowClick(view: View) {
        showTimePicker()
    }
    fun onDateTextClick(view: View) {
        showDatePicker()
    }

    fun onTimeTextClick(view: View) {
        showTimePicker()
    }
    /**
     * The picker listeners copy the value as the wheel scrolls, so the index is current even
     * before OK is pressed.
     */
    fun onDatePickerChanged(picker: NumberPicker) {
        pickedDateIndex = picker.value
    }

    fun onTimePickerChanged(picker: NumberPicker) {
        pickedTimeIndex = picker.value
    }

    /**
     * Shows a wheel of dateModels entries, each labelled with weekday, day, month and year. The
     * displayed values are set after maxValue, and the array has exactly maxValue - minValue + 1
     * entries, as NumberPicker requires. The buttons are looked up after show(), once the dialog's
     * content is in place.
     */
    private fun showDatePicker() {
        val dialogBuilder = LayoutInflater.from(this).inflate(R.layout.dialog_booking_date_picker, null)
        val dialogTimePickerBuilder = AlertDialog.Builder(this).setView(dialogBuilder)
        dialogBuilder.setBackgroundColor(Color.TRANSPARENT)
        dialogTimePickerBuilder.setCancelable(false)
        dialogBuilder.findViewById<TextView>(R.id.mHeaderDayNo).text = "Day"
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).wrapSelectorWheel = false
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).minValue = 0
        val pickerDay = dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay)
        pickerDay.maxValue = dateModels.size - 1
        var dateArrDialog = Array<String>(dateModels.size) { "" }
        for (i in dateArrDialog.indices) {
            dateArrDialog[i] = dateModels[i].weekdayAbbrev + " " + dateModels[i].day + " " + dateModels[i].monthName + " " + dateModels[i].year
        }
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).displayedValues = dateArrDialog
        // In edit mode this is the appointment's day, so the wheel opens on it.
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).value = defaultDateIndex
        val dialog = dialogTimePickerBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        dialog.findViewById<Button>(R.id.btCancel)!!.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btOK)!!.setOnClickListener { onDateConfirmed(dialog) }
        pickerDay.setOnValueChangedListener { picker, _, _ -> onDatePickerChanged(picker) }
    }

    /**
     * Lists every slot of weekOpeningHours[dayIndex] that starts no earlier than the cutoff below
     * and ends by closing time. Each row is labelled "HH:mm - HH:mm".
     */
    private fun showTimePicker() {
        val dialogBuilder = LayoutInflater.from(this).inflate(R.layout.dialog_booking_date_picker, null)
        dialogBuilder.findViewById<TextView>(R.id.mHeaderDayNo).text = "Time"

        val timeArrDialog = ArrayList<String>(dateModels.size)
        // sumMin and maxSumMins are minutes after midnight. For 09:00 to 18:00 they are 540 and
        // 1080.
        var sumMin = weekOpeningHours[dayIndex][0][0] * 60 + weekOpeningHours[dayIndex][0][1]
        var maxSumMins = weekOpeningHours[dayIndex][1][0] * 60 + weekOpeningHours[dayIndex][1][1]
        val pickerDateUnixMillisec = dateModels[pickedDateIndex].timeMillis
        // minutes of the picked day already passed, shifted by 7 hours
        val currentTimeMillis = (System.currentTimeMillis() - pickerDateUnixMillisec) / 60000 + 60 * 7
        var counter=0
        // Despite its name, currentTimeMillis holds minutes. If now is 3 h 10 min after the picked
        // day's timeMillis, it is 190 + 420 = 610. With opening 540 and 30-minute slots, the
        // starts 540, 570 and 600 are skipped and the first row is "10:30 - 11:00". For a later
        // day the difference is negative and nothing is skipped. The condition lets a slot end
        // exactly at closing, as 1050 + 30 = 1080 does.
        while (sumMin + durationMinutes <= maxSumMins) {
            if (sumMin < currentTimeMillis) {
                sumMin += durationMinutes
                continue
            }
            var start = "%02d".format(sumMin / 60) + ":" + "%02d".format(sumMin % 60)
            var stop = "%02d".format((sumMin + durationMinutes) / 60) + ":" + "%02d".format((sumMin + durationMinutes) % 60)
            sumMin += durationMinutes
            // Matching the label shown on screen preselects the current choice. counter counts
            // only the rows added, not the skipped starts.
            if (findViewById<TextView>(R.id.tvTime).text==("$start - $stop"))
                pickedTimeIndex=counter
            timeArrDialog.add(("$start - $stop"))
            counter++
        }
        // No row is left when the day's remaining time is shorter than one slot, so no dialog is
        // shown.
        if (timeArrDialog.isEmpty()) {
            Toast.makeText(mContext, "Not available!!", Toast.LENGTH_SHORT).show()
            return
        }
        val dialogTimePickerBuilder = AlertDialog.Builder(this).setView(dialogBuilder)
        dialogBuilder.setBackgroundColor(Color.TRANSPARENT)
        dialogTimePickerBuilder.setCancelable(false)
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).wrapSelectorWheel = false
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).minValue = 0
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).maxValue = timeArrDialog.size - 1
        var dateArrDialog = Array<String>(timeArrDialog.size) { "" }
        for (i in dateArrDialog.indices) {
            dateArrDialog[i] = timeArrDialog[i];
        }
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).displayedValues = dateArrDialog
        // pickedTimeIndex is either the matched row or the value left from the last use of the
        // picker.
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).value = pickedTimeIndex
        val dialog = dialogTimePickerBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        dialog.findViewById<Button>(R.id.btCancel)!!.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btOK)!!.setOnClickListener { onTimeConfirmed(dateArrDialog, pickerDateUnixMillisec, dialog) }
        dialogBuilder.findViewById<NumberPicker>(R.id.pickerDay).setOnValueChangedListener { picker, _, _ -> onTimePickerChanged(picker) }
    }

    /**
     * Applies the picked day and, like populateNewSlots, moves to its first start that is not
     * before now. Example: opening 09:00, 30-minute slots and now at 10:10 on the clock this
     * arithmetic uses. The loop tries 09:00, 09:30 and 10:00 and stops at 10:30, leaving
     * timeOffsetSeconds at 37,800. If every start has passed, the time text is built from -1 and
     * timeOffsetSeconds becomes -1, which blocks submitBooking.
     */
    fun onDateConfirmed(dialog: AlertDialog) {
        pickedDateIndex = dialog.findViewById<NumberPicker>(R.id.pickerDay)!!.value
        dateMillis = dateModels[pickedDateIndex].timeMillis
        dayIndex = (dateModels[pickedDateIndex].weekday)
        defaultDateIndex = pickedDateIndex
        findViewById<TextView>(R.id.tvDate).text = DateUtils2.formatDateLong(dateMillis)
        startHour = weekOpeningHours[dayIndex][0][0]
        startMinute = weekOpeningHours[dayIndex][0][1]
        val maxHour = weekOpeningHours[dayIndex][1][0]
        val maxMinute = weekOpeningHours[dayIndex][1][1]
        val currentTimeMillis = System.currentTimeMillis()
        // Both bounds subtract 7 hours from the opening and closing times, the same shift that
        // showTimePicker adds to its cutoff.
        var tempTimeMillis = dateMillis + (startMinute * 60000) + (startHour - (7)) * 60 * 60000
        var tempTimeEndInDayMillis = dateMillis + (maxMinute * 60000) + (maxHour - (7)) * 60 * 60000
        timeOffsetSeconds = (startMinute * 60 + startHour * 3600).toLong()
        while (true) {
            // The end check runs first, so a day whose start times have all passed ends with both
            // values at -1.
            if (tempTimeMillis > tempTimeEndInDayMillis) {
                tempTimeMillis = -1
                timeOffsetSeconds = -1
                break;
            }
            if (tempTimeMillis >= currentTimeMillis) {
                break
            }
            tempTimeMillis += (durationMinutes * 60000)
            timeOffsetSeconds += (durationMinutes * 60)
        }
        findViewById<TextView>(R.id.tvTime).text = DateUtils2.formatTimeRange(durationMinutes, tempTimeMillis)
        Log.d("TimeSelect", "${(dateMillis/1000)+timeOffsetSeconds}")
        dialog.dismiss()
    }

    /**
     * Takes the start half of the label. For example, "10:30 - 11:00" gives 10*3600 + 30*60 =
     * 37,800 seconds. The day stays the one dateMillis already holds, and pickerDateUnixMillisec
     * is used only in the log line.
     */
    fun onTimeConfirmed(timeArrDialog: Array<String>, pickerDateUnixMillisec: Long, dialog: AlertDialog) {
        findViewById<TextView>(R.id.tvTime).text = timeArrDialog[pickedTimeIndex]
        val tempArrTime=timeArrDialog[pickedTimeIndex].split(" - ")
        timeOffsetSeconds = (tempArrTime[0].split(":")[0].toLong() * 60 * 60) + (tempArrTime[0].split(":")[1].toLong() * 60)
        Log.d("TimeSelect", "${(pickerDateUnixMillisec/1000)+timeOffsetSeconds}")
        dialog.dismiss()
    }

    /**
     * Checks the phone number and that a start time exists, then sends a create request, or in
     * edit mode an update carrying appointmentId. The reply goes to CreateAppointmentCallback. The
     * end time sent is the start plus durationMinutes * 60, so a 30-minute slot starting at S
     * seconds ends at S + 1800.
     */
    fun submitBooking() {
        val phoneUtil = PhoneValidator.getInstance()
        var isValid = false
        try {
            // A malformed number makes parse throw. The catch treats that as invalid input. A number
            // without a country code is read as Thai ("TH"), the local form the slot reply's tel is kept in.
            if (findViewById<EditText>(R.id.etPhone).text.isNotEmpty() && phoneUtil.isValidNumber(phoneUtil.parse(findViewById<EditText>(R.id.etPhone).text.toString(), "TH")))
                isValid = true
        } catch (ignore: Exception) {
        }
        if (!isValid) {
            // An empty or invalid number only turns the hint red and shows a toast; nothing is
            // sent.
            findViewById<EditText>(R.id.etPhone).setHintTextColor(Color.RED)
            Toast.makeText(mContext, "Invalid phone number", Toast.LENGTH_SHORT).show()
        } else if (timeOffsetSeconds < 0) {
            Toast.makeText(mContext, "Not available!!", Toast.LENGTH_SHORT).show()
        } else {
            // The button is disabled before the request, and nothing in this method enables it
            // again.
            findViewById<Button>(R.id.btDetailJoin).isEnabled = false
            // The parsing below expects a sign followed by "hh:mm". For example, "+05:30" gives
            // (5*3600 + 30*60)*1000 = 19,800,000 ms, and "-05:30" gives the negative of that. ISO 8601
            // "XXX" writes that form on Android and on a JVM alike (UTC is written "Z").
            val gmt: String = SimpleDateFormat("XXX", Locale.getDefault()).format(System.currentTimeMillis())
            var timeOffsetGmt: Long
            if (gmt == "Z")
                timeOffsetGmt = 0
            else if (gmt[0] == '+')
                timeOffsetGmt = (gmt.substring(1).split(":")[0].toLong() * 60 * 60 + gmt.substring(1).split(":")[1].toLong() * 60) * 1000
            else
                timeOffsetGmt = (gmt.substring(1).split(":")[0].toLong() * 60 * 60 + gmt.substring(1).split(":")[1].toLong() * 60) * -1 * 1000
            // The chosen day's millis plus the slot offset go through toDayDetails. The device's
            // UTC offset is then subtracted, and the result is converted to seconds.
            startSeconds = (DateUtils2.toDayDetails(dateMillis + timeOffsetSeconds * 1000).timeMillis - timeOffsetGmt) / 1000
            dialogLoading.show()
            val cardApi = ContextUtils.getClient().create(BookingApi::class.java)
            val call: ApiCall<ResultResponse> = if (!editMode)
                cardApi.createAppointment(ApiHelper.findToken(this), ApiHelper.getDeviceUuid(this), cardId.toString(), slotId.toString(), findViewById<EditText>(R.id.etPhone).text.toString(), findViewById<EditText>(R.id.etRemark).text.toString(), startSeconds.toString(), "${startSeconds + durationMinutes * 60}", "1")
            else
                cardApi.updateAppointment(ApiHelper.findToken(this), ApiHelper.getDeviceUuid(this), cardId.toString(), slotId.toString(), findViewById<EditText>(R.id.etPhone).text.toString(), findViewById<EditText>(R.id.etRemark).text.toString(), startSeconds.toString(), "${startSeconds + durationMinutes * 60}", "1", appointmentId.toString())
            call.enqueue(CreateAppointmentCallback(this))
        }
    }

    /**
     * Shows the message, opens the status screen with the given status, and finishes so the back
     * button does not return to this form.
     */
    fun goToJoinStatus(status: Int, message: String) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show()
        val intent = Intent(this, BookingJoinStatusActivity::class.java)
        intent.putExtra("status", status)
        startActivity(intent)
        finish()
    }



    /**
     * Turns each weekday's "HH:mm" open and close pair into integers, Sunday to Saturday. A day
     * with no hours gets 08:00 to 18:00, so each call that completes adds exactly seven entries.
     * For example, a MON of ["09:30", "17:00"] adds [[9, 30], [17, 0]] at index 1.
     */
    fun parseOpeningHours(daysOpenTime: BookingSlotResponse.OpeningHours) {
        var openDtl = arrayOf(daysOpenTime.SUN, daysOpenTime.MON, daysOpenTime.TUE, daysOpenTime.WED, daysOpenTime.THU, daysOpenTime.FRI, daysOpenTime.SAT)
        for (i in 0 until openDtl.size) {
            if (openDtl[i] != null) {
                var startHour = openDtl[i]!![0].split(":")
                var endHour = openDtl[i]!![1].split(":")
                var days = ArrayList<Array<Int>>()
                days.add(arrayOf(startHour[0].toInt(), startHour[1].toInt()))
                days.add(arrayOf(endHour[0].toInt(), endHour[1].toInt()))
                weekOpeningHours.add(days)
            } else {
                var days = ArrayList<Array<Int>>()
                days.add(arrayOf(8, 0))
                days.add(arrayOf(18, 0))
                weekOpeningHours.add(days)
            }
        }
    }

    /**
     * Finishes at once when no token is stored. Otherwise it reads the booking details from the
     * intent, splits the weekday sets on FORMAT_SYMBOL, and starts the opening-hours request with
     * OpeningHoursCallback. The click listeners are set without waiting for that reply.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_managing)
        mContext = this
        if (ApiHelper.findToken(this) == null) {
            finish()
        } else {
            dialogLoading = LoadingDialog(mContext)

            // In edit mode the phone and remark come from the intent. For a new booking the phone
            // comes from the CustomerInformation preferences, and the date picker starts on the
            // first day.
            editMode = intent.getBooleanExtra("ARG_STATUS_EDIT_APPOINTMENT", false)

            if (editMode) {
                startTimeMillis = intent.getLongExtra("ARG_APPOINTMENT_START_TIME", -1)
                val endTimeMillis = intent.getLongExtra("ARG_APPOINTMENT_END_TIME", -1)
                phone = intent.getStringExtra("ARG_PHONE") ?: ""
                remark = intent.getStringExtra("ARG_REMARK") ?: ""
            } else {
                val sharedPreferences = getSharedPreferences("CustomerInformation", Context.MODE_PRIVATE)
                phone = sharedPreferences.getString("tel", "")!!
                defaultDateIndex = 0
            }
            appointmentId = intent.getIntExtra("ARG_APPOINTMENT_ID", -1)
            activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
            cardId = intent.getIntExtra("ARG_CARD_ID", -1)
            slotId = intent.getIntExtra("ARG_SLOT_ID", -1)
            durationMinutes = intent.getIntExtra("ARG_DURATION", -1)
            startTimeText = intent.getStringExtra("ARG_START_TIME") ?: ""
            endTimeText = intent.getStringExtra("ARG_END_TIME") ?: ""
            imagePath = intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
            val slotActivityDayArrayLasTime = intent.getStringExtra("ARG_ARRAY_INT_DAY") ?: ""
            // Produces one weekday set per slot window. An empty extra still yields one entry,
            // made from the empty string.
            val daySlotActivityArr = slotActivityDayArrayLasTime.split(FORMAT_SYMBOL)
            for (i in 0 until daySlotActivityArr.size) {
                dayRanges.add(DateUtils2.parseWeekdays(daySlotActivityArr[i]))
            }
            dialogLoading.show()
            val cardApi = ContextUtils.getClient().create(BookingApi::class.java)
            val call = cardApi.getOpeningHours(ApiHelper.findToken(this), ApiHelper.getDeviceUuid(this), cardId.toString(), "", "0")
            call.enqueue(OpeningHoursCallback(this))
            findViewById<TextView>(R.id.tvDate).setOnClickListener { onDateTextClick(it) }
            findViewById<ImageView>(R.id.imgArrowDate).setOnClickListener { onDateArrowClick(it) }
            findViewById<TextView>(R.id.tvTime).setOnClickListener { onTimeTextClick(it) }
            findViewById<ImageView>(R.id.imgArrowTime).setOnClickListener { onTimeArrowClick(it) }
            findViewById<Button>(R.id.btDetailJoin).setOnClickListener { submitBooking() }
        }
    }

    /**
     * Builds the bookable days the same way as populateNewSlots, then finds the edited
     * appointment's day and keeps its original time. Start times already past are raised to now,
     * and a window that has fully passed adds no days.
     */
    private fun populateEditSlots() {
        val slotStartArrLastTime = startTimeText.split(",")
        val slotEndArrLastTime = endTimeText.split(",")
        for (i in 0 until slotEndArrLastTime.size) {
            var slotStartLasTime = slotStartArrLastTime[i].toLong() * 1000
            var slotEndLasTime = slotEndArrLastTime[i].toLong() * 1000
            if (slotStartLasTime < Date().time)
                slotStartLasTime = Date().time
            val dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            if (slotStartLasTime < slotEndLasTime) {
                val startHour = weekOpeningHours[dayOfWeek - 1][0][0]
                val startMinute = weekOpeningHours[dayOfWeek - 1][0][1]
                slotEndLasTime = slotEndArrLastTime[i].toLong() * 1000
                val daySlotActivityArrFormat = dayRanges[i]
                dateModels.addAll(DateUtils2.getDatesOnWeekdays(slotStartLasTime, slotEndLasTime, daySlotActivityArrFormat))
            }
        }
        dateIndex = 0
        for (dateModel in dateModels) {
            // Compares against the appointment's millis rounded down to a multiple of 86,400,000.
            // For example, 90,000 seconds gives 90,000,000 - 3,600,000 = 86,400,000. A day matches
            // only if its timeMillis is exactly that value. When none matches, dateIndex reaches
            // dateModels.size and falls back to 0.
            if (dateModel.timeMillis == startTimeMillis * 1000 - startTimeMillis * 1000 % (24 * 60 * 60 * 1000))
                break;
            dateIndex++
        }
        if (dateIndex == dateModels.size)
            dateIndex = 0
        defaultDateIndex = dateIndex
        dateMillis = dateModels[defaultDateIndex].timeMillis
        dayIndex = dateModels[dateIndex].weekday
        val details = DateUtils2.toDayDetails(startTimeMillis * 1000)
        // Hour and minute come from the existing appointment.
        timeOffsetSeconds = (details.hour.toLong() * 60 * 60 + details.minute * 60)
        startHour = weekOpeningHours[dayIndex][0][0]
        startMinute = weekOpeningHours[dayIndex][0][1]
        // These overwrite the opening time just read, so in edit mode they hold the appointment's
        // own hour and minute.
        startHour = details.hour
        startMinute = details.minute
        (ImageLoadTask(findViewById<ImageView>(R.id.imgActivity))).execute(imagePath)
        findViewById<TextView>(R.id.tvActivityName).text = activityName
        findViewById<TextView>(R.id.tvDate).text = (DateUtils2.formatDateLong(dateModels[dateIndex].timeMillis))
        findViewById<TextView>(R.id.tvTime).text = (DateUtils2.formatTimeRange(durationMinutes, startTimeMillis * 1000))
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etRemark).setText(remark)
        findViewById<EditText>(R.id.etPhone).hint = "Please input phone number"
        findViewById<Button>(R.id.btDetailJoin).text = "UPDATE"
    }

    /**
     * For each slot window, clamps a past start to now and, while the window is still open, adds
     * its dates that fall on the window's weekday set. It then takes the first listed day and that
     * day's first start at or after now, in the same way as onDateConfirmed.
     */
    private fun populateNewSlots() {
        dialogLoading.show()
        val slotStartArrLastTime = startTimeText.split(",")
        val slotEndArrLastTime = endTimeText.split(",")
        for (i in 0 until slotEndArrLastTime.size) {
            var slotStartLasTime = slotStartArrLastTime[i].toLong() * 1000
            val slotEndLasTime = slotEndArrLastTime[i].toLong() * 1000
            if (slotStartLasTime < Date().time)
                slotStartLasTime = Date().time
            val dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            if (slotStartLasTime < slotEndLasTime) {
                val daySlotActivityArrFormat = dayRanges[i]
                dateModels.addAll(DateUtils2.getDatesOnWeekdays(slotStartLasTime, slotEndLasTime, daySlotActivityArrFormat))
            }
        }
        // dateIndex is still 0 here, so an empty dateModels throws IndexOutOfBoundsException,
        // which loadDateModels turns into the exit dialog.
        dateMillis = dateModels[dateIndex].timeMillis
        this.dayIndex = dateModels[dateIndex].weekday
        timeOffsetSeconds = (weekOpeningHours[dayIndex][0][0] * 60 * 60 + weekOpeningHours[dayIndex][0][1] * 60).toLong()
        this.startHour = weekOpeningHours[dayIndex][0][0]
        this.startMinute = weekOpeningHours[dayIndex][0][1]
        val maxHour = weekOpeningHours[dayIndex][1][0]
        val maxMinute = weekOpeningHours[dayIndex][1][1]
        val currentTimeMillis = System.currentTimeMillis()
        var tempTimeMillis = dateMillis + (startMinute * 60000) + (startHour - (7)) * 60 * 60000
        var tempTimeEndInDayMillis = dateMillis + (maxMinute * 60000) + (maxHour - (7)) * 60 * 60000
        timeOffsetSeconds = (startMinute * 60 + startHour * 3600).toLong()
        while (true) {
            if (tempTimeMillis > tempTimeEndInDayMillis) {
                tempTimeMillis = -1
                timeOffsetSeconds = -1
                break
            }
            if (tempTimeMillis >= currentTimeMillis) {
                break
            }
            tempTimeMillis += (durationMinutes * 60000)
            timeOffsetSeconds += (durationMinutes * 60)
        }
        (ImageLoadTask(findViewById<ImageView>(R.id.imgActivity))).execute(imagePath)
        findViewById<TextView>(R.id.tvActivityName).text = activityName
        findViewById<TextView>(R.id.tvDate).text = (DateUtils2.formatDateLong(dateModels[dateIndex].timeMillis))
        // A tempTimeMillis of -1 here means no start is left on this day, and timeOffsetSeconds is
        // then -1 as well.
        findViewById<TextView>(R.id.tvTime).text = (DateUtils2.formatTimeRange(durationMinutes, tempTimeMillis))
        findViewById<EditText>(R.id.etPhone).setText(phone)
        findViewById<EditText>(R.id.etPhone).hint = "Please enter phone number"
        dialogLoading.hide()
    }

    /**
     * Turns on the action bar's up arrow, which onOptionsItemSelected handles with finish().
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Unregisters the receiver, matching the single registration in onResume.
     */
    override fun onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver)
            closeReceiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Logs an app activation with the Facebook SDK on each resume. The receiver is registered only
     * when none exists and stays registered until onDestroy, so a matching broadcast finishes this
     * screen even while it is paused.
     */
    override fun onResume() {
        super.onResume()
        AppEventsLogger.activateApp(getApplication())
        val filter = IntentFilter()
        filter.addAction("close_booking_before_success")
        // The filter also lists this category. An intent matches only if every category it carries
        // is in the filter.
        filter.addCategory(getString(R.string.account_authority))
        if (closeReceiver == null) {
            closeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    finish()
                }
            }
            registerReceiver(closeReceiver, filter)
        }
    }
}
