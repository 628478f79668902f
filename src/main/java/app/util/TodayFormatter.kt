package app.util

import java.text.SimpleDateFormat
import java.util.Date

object TodayFormatter {
    /** Today, in [format]. */
    fun format(format: SimpleDateFormat): String? = format.format(Date())
}
