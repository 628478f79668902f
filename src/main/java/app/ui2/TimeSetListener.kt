/*
 * Applies a time picked in a TimePickerDialog in one of three ways, chosen by mode. Modes 0 and 1
 * copy hour and minute into two IntRefs and label the TextView with PlannerFragment's reminder or
 * time formatter. Mode 2 saves reminder_hour and reminder_minute, shows the clock time and
 * schedules the daily reminder.
 */
package app.ui2

import android.app.TimePickerDialog
import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import kotlin.jvm.internal.Ref

class TimeSetListener private constructor(
    private val mode: Int,
    private val first: Any,
    private val display: TextView,
    private val second: Any
) : TimePickerDialog.OnTimeSetListener {

    // Stores the reminder time in the preferences and reschedules it
    constructor(
        prefs: SharedPreferences,
        display: TextView,
        container: LinearLayout
    ) : this(2, prefs, display, container)

    // Writes the picked time into the given refs
    constructor(
        hourRef: Ref.IntRef,
        minuteRef: Ref.IntRef,
        display: TextView,
        mode: Int
    ) : this(mode, hourRef, display, minuteRef)

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // The mode given to the ref constructor must be 0 or 1; any other value reaches the
        // preferences branch, where casting an IntRef to SharedPreferences fails.
        when (mode) {
            0 -> {
                val hourRef = first as Ref.IntRef
                val minuteRef = second as Ref.IntRef
                hourRef.element = hourOfDay
                minuteRef.element = minute
                display.text = PlannerFragment.formatReminderTime(hourRef.element, minute)
            }
            1 -> {
                val hourRef = first as Ref.IntRef
                val minuteRef = second as Ref.IntRef
                hourRef.element = hourOfDay
                minuteRef.element = minute
                display.text = PlannerFragment.formatTimeLabel(hourRef.element, minute)
            }
            else -> {
                val prefs = first as SharedPreferences
                val container = second as LinearLayout
                // apply() updates the in-memory preferences at once, so reads of these keys before
                // the disk write ends already see the new time.
                prefs.edit().putInt("reminder_hour", hourOfDay).putInt("reminder_minute", minute).apply()
                display.text = TimerHelpers.formatClockTime(container.context, hourOfDay, minute)
                androidx.emoji2.text.PlannerStore.scheduleDailyReminder(container.context)
            }
        }
    }
}
