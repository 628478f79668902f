/*
 * Turns a value into a dateFormat key and looks it up in owner. Mode 0 takes a Date; other modes
 * take a day offset. Modes other than 0 and 1 read the key's _focus_total long, which is 0 if
 * absent.
 */
package app.ui2

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Lambda

class DateKeyLambda(
    private val owner: DayStatsEngine,
    private val dateFormat: SimpleDateFormat,
    private val mode: Int
) : Lambda<Any>(1), Function1<Any?, Any> {
    override fun invoke(value: Any?): Any {
        when (mode) {
            0 -> {
                val date = value as Date
                return owner.statsForDate(dateFormat.format(date))
            }
            1 -> {
                // Value is the number of days before today
                val c = Calendar.getInstance()
                // Calendar rolls over months and years, so offset 1 on the 1st gives the previous
                // month's last day.
                c.add(Calendar.DAY_OF_YEAR, -(value as Number).toInt())
                return owner.statsForDate(dateFormat.format(c.time))
            }
            else -> {
                val c = Calendar.getInstance()
                c.add(Calendar.DAY_OF_YEAR, -(value as Number).toInt())
                return owner.prefs.getLong(dateFormat.format(c.time) + "_focus_total", 0L)
            }
        }
    }
}
