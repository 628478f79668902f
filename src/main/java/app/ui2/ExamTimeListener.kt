/*
 * Writes a picked time into the end calendar with seconds zeroed, then relabels the end button and
 * refreshes the duration views against the start calendar and minutes input.
 */
package app.ui2

import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class ExamTimeListener(
    val calendar: Calendar,
    val endTimeButton: TextView,
    val timeFormat: SimpleDateFormat,
    val updateUi: Ref.ObjectRef<() -> Unit>,
    val startCalendar: Calendar,
    val minutesInput: EditText
) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        endTimeButton.text = "🏁 End: ${timeFormat.format(calendar.time)}"
        AnimationUtils.updateDurationViews(calendar, startCalendar, endTimeButton, timeFormat, minutesInput)
        // Reading element here runs whichever lambda the Ref holds at this moment, not the one it
        // held at construction.
        updateUi.element.invoke()
    }
}
