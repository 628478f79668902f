/*
 * Stores the date picked in a date picker into the shared calendar, resetting its time of day, and
 * shows the result on the text view as a long, locale-formatted date.
 */
package app.ui2

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ExamDateListener(
    val calendar: Calendar,
    val dateButton: TextView
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Any earlier time of day is replaced with 09:00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 9)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val displayFormat = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault())
        dateButton.text = "Exam Date: ${displayFormat.format(calendar.time)}"
    }
}
