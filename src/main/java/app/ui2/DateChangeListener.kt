/*
 * Handles a date picked in a date picker for the history screen. The pick is turned into a key
 * string with sdfKey and rejected if it lies after todayKey. Otherwise it is written into the
 * shared currentDateKey box, and the date view is redrawn through HistoryScreen.refreshDateView
 * with the same boxes and views this listener holds.
 */
package app.ui2

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.HistoryScreen
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class DateChangeListener(
    val currentDateKey: Ref.ObjectRef<String>,
    val owner: HistoryScreen,
    val sdfKey: SimpleDateFormat,
    val currentPeriod: Ref.ObjectRef<String>,
    val todayKey: String,
    val sdfDisplay: SimpleDateFormat,
    val dateTitleBtn: TextView,
    val prevBtn: TextView,
    val nextBtn: TextView,
    val currentWeekMonday: Ref.ObjectRef<Calendar>,
    val sdfWeekFmt: SimpleDateFormat,
    val sdfMonthFmt: SimpleDateFormat,
    val currentMonthCal: Ref.ObjectRef<Calendar>,
    val scrollContent: LinearLayout
) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // Starts from the current moment and overwrites only year, month and day. DatePicker and
        // Calendar both count months from zero, so month passes through unchanged.
        val cal = Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }
        // The check below is a plain string comparison, so it follows date order only if sdfKey
        // gives fixed-width, year-first text in the same format as todayKey.
        val selected = sdfKey.format(cal.time)
        // Dates after today are ignored
        if (selected > todayKey) return
        // The box is updated before the refresh, which receives this box, so the redraw works from
        // the new day.
        currentDateKey.element = selected
        HistoryScreen.refreshDateView(
            currentPeriod,
            owner,
            sdfKey,
            currentDateKey,
            todayKey,
            sdfDisplay,
            dateTitleBtn,
            prevBtn,
            nextBtn,
            currentWeekMonday,
            sdfWeekFmt,
            sdfMonthFmt,
            currentMonthCal,
            scrollContent
        )
    }
}
