/*
 * Turns epoch-millisecond timestamps into calendar fields and formatted date and time strings,
 * with weekdays numbered 0 for Sunday through 6 for Saturday. parseWeekdays turns day names into
 * those numbers, and getDatesOnWeekdays walks day by day, matching the numbers and building
 * DayDetails for each match. Every formatter comes from createGmtFormat, so all text fields share
 * its time zone, while weekday numbers come from plain arithmetic on UTC days.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils2 {

    class DayDetails(val year: Int, val monthName: String, val monthAbbrev: String, weekdayName: String, val weekdayAbbrev: String, val day: Int, val hour: Int, val minute: Int, val weekday: Int, val timeMillis: Long)

    fun toDayDetails(unixMilliSec: Long): DayDetails {
        val milliSec     = createGmtFormat("S"      ).format(Date(unixMilliSec)).toInt()
        val sec          = createGmtFormat("s"      ).format(Date(unixMilliSec)).toInt()
        val min          = createGmtFormat("m"      ).format(Date(unixMilliSec)).toInt()
        val hour         = createGmtFormat("H"      ).format(Date(unixMilliSec)).toInt()
        val day          = createGmtFormat("d"      ).format(Date(unixMilliSec)).toInt()
        val fullDay      = createGmtFormat("EEEE"   ).format(Date(unixMilliSec))
        val shortDay     = createGmtFormat("EEE"    ).format(Date(unixMilliSec))
        val month        = createGmtFormat("MM"     ).format(Date(unixMilliSec)).toInt()
        val fullMonth    = createGmtFormat("MMMM"   ).format(Date(unixMilliSec))
        val shortMonth   = createGmtFormat("MMM"    ).format(Date(unixMilliSec))

        val unixDays     = unixMilliSec / (24 * 60 * 60 * 1000L) // 1970/01/01 is day of thursday
        /**
         * The epoch day 0 was a Thursday, so 4 is added before taking the remainder; day 3 gives
         * (3 + 4) % 7 = 0, a Sunday.
         */
        val weekday      = ((unixDays % 7) + 4).toInt() % 7
        val year         = createGmtFormat("yyyy"   ).format(Date(unixMilliSec)).toInt()

        return DayDetails(year, fullMonth, shortMonth, fullDay, shortDay, day, hour, min, weekday, unixMilliSec) // milli second
    }

    fun getDatesOnWeekdays(unixMilli: Long, endUnixMilli: Long, weekdays: IntArray): ArrayList<DayDetails> {
        val dates     = ArrayList<DayDetails>()
        // Rounding down to UTC midnight keeps every step on a day boundary; days from there up to,
        // but not including, endUnixMilli are checked.
        var unixDay   = unixMilli - (unixMilli % 86400000)
        // For example, a start at 10:00 UTC on a Monday and an end seven days later checks the
        // seven midnights from that Monday through the next Sunday.
        while (unixDay < endUnixMilli) {
            val unixDays = unixDay / (24 * 60 * 60 * 1000L) // 1970/01/01 is day of thursday
            val weekday  = ((unixDays % 7) + 4).toInt() % 7
            for (date in weekdays) {
                // The break adds a day only once, even when weekdays lists the same number twice.
                if (date == weekday) {
                    dates.add(toDayDetails(unixDay))
                    break
                }
            }
            unixDay += 24 * 60 * 60 * 1000L
        }
        return dates
    }

    fun formatDateLong(unixTimeMilliSec: Long): String {
        val sdf    = createGmtFormat("EEE d MMM yyyy")
        return sdf.format(Date(unixTimeMilliSec))
    }

    fun formatTimeRange(minuteHourSec: Int, unixDay: Long): String {
        // milliseconds
        val duration2Day = minuteHourSec * 60 * 1000
        return createGmtFormat("kk:mm").format(Date(unixDay)) + " - " + createGmtFormat("kk:mm").format(Date(unixDay + duration2Day))
    }

    fun parseWeekdays(weekdays: String): IntArray {
        val list = java.util.ArrayList<Int>()
        // Matching is by substring, so order, separators and repeats in the input do not matter;
        // "FRI,MON" gives [1, 5], and a string with no day names gives an empty array.
        if (weekdays.contains("SUN")) { list.add(0) }
        if (weekdays.contains("MON")) { list.add(1) }
        if (weekdays.contains("TUE")) { list.add(2) }
        if (weekdays.contains("WED")) { list.add(3) }
        if (weekdays.contains("THU")) { list.add(4) }
        if (weekdays.contains("FRI")) { list.add(5) }
        if (weekdays.contains("SAT")) { list.add(6) }
        return list.toIntArray()
    }

    // SDF & TimeZone
    fun createGmtFormat(pattern: String): SimpleDateFormat {
        val sdf      = SimpleDateFormat(pattern)
        val gmtCal   = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
        val currDate = gmtCal.time
        // The zone is whatever TimeZone.getTimeZone returns for the short name a default "z"
        // formatter prints for now; an ID it does not recognise yields GMT.
        sdf.timeZone = TimeZone.getTimeZone(SimpleDateFormat("z", Locale.getDefault()).format(currDate))
        return sdf
    }
}
