package app.ui2

import android.content.Context
import android.content.SharedPreferences

/**
 * Day bookkeeping over StudyTimerPrefs: the per-day totals and the daily reset.
 */
class RoomSorter(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /** Starts [dateStr] as the current day: today's running counters begin at zero. */
    fun startFreshDay(dateStr: String) {
        if (prefs.getString("current_day", null) == dateStr) return
        prefs.edit()
            .putString("current_day", dateStr)
            .putLong("accumulatedStudy", 0L)
            .putLong("currentBreakSeconds", 0L)
            .apply()
    }
}
