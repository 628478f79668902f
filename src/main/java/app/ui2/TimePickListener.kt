/*
 * Applies a picked time to one calendar of a start/end pair, updates that side's label and
 * recomputes the duration views. The fields are typed loosely so that two constructors can share
 * them. The first takes kind 0 (end) or 1 (start) with a SettingsTab owner; the second fixes kind
 * 2 with a date format, a minutes EditText and a callback held in a Ref. The casts in onTimeSet
 * therefore depend on which constructor built the listener.
 */
package app.ui2

import android.app.TimePickerDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import app.ui2.UiKit.FormatUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import kotlin.jvm.internal.Ref

class TimePickListener : TimePickerDialog.OnTimeSetListener {
    private var kind: Int

    private lateinit var calendar: Calendar
    private lateinit var label: TextView
    /**
     * Holds the SettingsTab for kinds 0 and 1, and the SimpleDateFormat for kind 2.
     */
    private lateinit var ownerOrFormat: Any
    private lateinit var otherCalendar: Calendar
    private lateinit var endTimeButton: TextView
    /**
     * Holds a Button for kinds 0 and 1, and an ObjectRef wrapping a no-argument callback for kind
     * 2.
     */
    private lateinit var button: Any
    /**
     * Holds the list of notify options for kinds 0 and 1, and the minutes EditText for kind 2.
     */
    private lateinit var minutesInput: Any

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        when (kind) {
            0 -> {
                val owner = ownerOrFormat as SettingsTab
                val durationLabel = button as Button
                @Suppress("UNCHECKED_CAST") val notifyOptions = minutesInput as ArrayList<Any>
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                label.text = "End: ${FormatUtils.formatTime(owner.activity, calendar.timeInMillis)}"
                // Here calendar is the end time, so it is passed second; kind 1 passes its
                // calendar first as the start.
                SettingsTab.updateDurationViews(
                    otherCalendar,
                    calendar,
                    endTimeButton,
                    durationLabel,
                    notifyOptions
                )
            }

            1 -> {
                val owner = ownerOrFormat as SettingsTab
                val durationLabel = button as Button
                @Suppress("UNCHECKED_CAST") val notifyOptions = minutesInput as ArrayList<Any>
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                label.text = "Start: ${FormatUtils.formatTime(owner.activity, calendar.timeInMillis)}"
                SettingsTab.updateDurationViews(
                    calendar,
                    otherCalendar,
                    endTimeButton,
                    durationLabel,
                    notifyOptions
                )
            }

            else -> {
                val formatter = ownerOrFormat as SimpleDateFormat
                val updateUI = button as Ref.ObjectRef<*>
                val minutesField = minutesInput as EditText
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                // Only kind 2 zeroes the seconds, so its start lands on a whole minute.
                calendar.set(Calendar.SECOND, 0)
                label.text = "\u23F0 Start: ${formatter.format(calendar.time)}"
                AnimationUtils.updateDurationViews(
                    otherCalendar,
                    calendar,
                    endTimeButton,
                    formatter,
                    minutesField
                )
                // The callback is read from the Ref when a time is picked, so a function stored
                // there after construction is the one that runs.
                @Suppress("UNCHECKED_CAST") val refresh = updateUI.element as () -> Unit
                refresh.invoke()
            }
        }
    }


    /**
     * Callers must pass 0 or 1, because any other value reaches the kind 2 branch, whose casts
     * expect the other constructor's types.
     */
    constructor(
        kind: Int,
        button: Button,
        label: TextView,
        endTimeButton: TextView,
        minutesInput: ArrayList<*>,
        calendar: Calendar,
        otherCalendar: Calendar,
        owner: SettingsTab
    ) {
        this.kind = kind
        this.calendar = calendar
        this.label = label
        this.ownerOrFormat = owner
        this.otherCalendar = otherCalendar
        this.endTimeButton = endTimeButton
        this.button = button
        this.minutesInput = minutesInput
    }

    constructor(
        calendar: Calendar,
        label: TextView,
        format: SimpleDateFormat,
        button: Ref.ObjectRef<*>,
        otherCalendar: Calendar,
        endTimeButton: TextView,
        minutesInput: EditText
    ) {
        kind = 2
        this.calendar = calendar
        this.label = label
        this.ownerOrFormat = format
        this.button = button
        this.otherCalendar = otherCalendar
        this.endTimeButton = endTimeButton
        this.minutesInput = minutesInput
    }


}
