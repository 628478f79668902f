package app.util

import java.text.SimpleDateFormat
import java.util.Date

object TimingWindow {
    /** Today, in [format]. */
    fun format(format: SimpleDateFormat): String? = format.format(Date())
}
