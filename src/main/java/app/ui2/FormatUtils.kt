package app.ui2

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/** Time texts of the app's pickers. */
object FormatUtils {
    /** [timeMs]'s clock time as the device shows it (12- or 24-hour). */
    fun formatTime(context: Context, timeMs: Long): String = DateFormat.getTimeFormat(context).format(Date(timeMs))
}
