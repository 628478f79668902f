package app.ui2

import android.content.Context
import android.content.SharedPreferences
import com.dorberix.JAI.BlockInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Day bookkeeping over StudyTimerPrefs: the per-day totals and the daily reset.
 */
class DayStatsEngine(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /** Starts [dateStr] as the current day: today's running counters begin at zero. */
    fun startFreshDay(dateStr: String) {
        // A repeat call for the same day returns early and does not wipe today's counters.
        if (prefs.getString("current_day", null) == dateStr) return
        prefs.edit()
            .putString("current_day", dateStr)
            .putLong("accumulatedStudy", 0L)
            .putLong("currentBreakSeconds", 0L)
            .apply()
    }

    // region Stats
    private val dayStats = HashMap<String, Pair<Long, Long>>()

    /** The focus and break seconds stored for [dateKey] (yyyy-MM-dd), cached until [clearCache]. */
    fun statsForDate(dateKey: String): Pair<Long, Long> = dayStats.getOrPut(dateKey) {
        // A day with nothing stored reads as 0 focus and 0 break seconds.
        Pair(prefs.getLong("${dateKey}_focus_total", 0L), prefs.getLong("${dateKey}_break_total", 0L))
    }

    fun clearCache() = dayStats.clear()

    /** The focus and break blocks recorded in the timeline for [dateStr]. */
    fun loadBlocks(dateStr: String): Pair<List<BlockInfo>, List<BlockInfo>> = FocusTimeline.blocksFor(context, dateStr)

    /** A day's goal: the one recorded for it, else the current daily goal (two hours by default). */
    fun goalSecsFor(dateKey: String): Long =
        prefs.getLong("${dateKey}_goal_secs", 0L).takeIf { it > 0 } ?: prefs.getLong("daily_goal_secs", 0L).takeIf { it > 0 } ?: 7200L

    /**
     * Recounts the streak (`current_streak`): the days in a row, back from today, that were
     * studied (reaching the day's goal when `streak_uses_daily_goal` is on) or frozen. Today
     * counts with [liveStudySecs] not saved yet, and breaks nothing while it is still open.
     */
    fun recompute(liveStudySecs: Long): Int {
        // The cache is cleared so the count uses the totals saved since the last read.
        clearCache()
        val frozen = prefs.getStringSet("streak_freeze_dates", emptySet()) ?: emptySet()
        val useGoal = prefs.getBoolean("streak_uses_daily_goal", false)
        // Locale.US keeps ASCII digits, so the formatted keys match the stored day keys on any
        // device locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val day = Calendar.getInstance()
        val today = fmt.format(day.time)
        fun kept(key: String, live: Long) =
            key in frozen || statsForDate(key).first + live >= (if (useGoal) goalSecsFor(key) else 1L)
        // A today that has not met its mark only scores 0 and does not stop the loop. For example,
        // nothing today but study on the two days before gives a streak of 2.
        var streak = if (kept(today, liveStudySecs)) 1 else 0
        // Looks back at most 3650 days, which bounds the loop even when every day is frozen.
        for (i in 1..3650) {
            day.add(Calendar.DAY_OF_YEAR, -1)
            if (!kept(fmt.format(day.time), 0L)) break
            streak++
        }
        prefs.edit().putInt("current_streak", streak).putString("streak_last_calculated", today).apply()
        return streak
    }
    // endregion
}
