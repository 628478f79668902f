package com.dorberix.JAI

import android.content.Context
import app.ui2.SubjectStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The stats of the last days, oldest first and ending today: each day's focus and goal seconds
 * (StudyTimerPrefs `<date>_focus_total`, `<date>_goal_secs` or `daily_goal_secs`), the seconds per
 * subject over those days, and the all-time session count and study time (`studytimer_analytics_prefs`).
 */
data class StatsSnapshot(
    val dayKeys: List<String>,
    val focusSecs: List<Long>,
    val goalSecs: List<Long>,
    val subjectSecs: Map<String, Long>,
    val totalSessions: Long,
    val totalStudySecs: Long
) {
    val totalSecs: Long get() = focusSecs.sum()
    val activeDays: Int get() = focusSecs.count { it > 0 }
    val todayIndex: Int get() = dayKeys.size - 1
    /**
     * maxByOrNull keeps the first maximum, so a tie goes to the earliest day; an empty list gives
     * 0.
     */
    private val bestIndex: Int get() = focusSecs.indices.maxByOrNull { focusSecs[it] } ?: 0
    val bestDaySecs: Long get() = focusSecs.getOrElse(bestIndex) { 0L }
    /**
     * Zero means no focus time on any day, and it also keeps dayLabel from being called on an
     * empty list.
     */
    val bestDayLabel: String get() = if (bestDaySecs == 0L) "—" else dayLabel(bestIndex)
    /** Days whose focus time reached their goal. */
    val goalHitDays: Int get() = focusSecs.indices.count { focusSecs[it] > 0 && focusSecs[it] >= goalSecs[it] }
    /**
     * Integer division: 3 sessions over 1000 s give 333.
     */
    val avgSessionSecs: Long get() = if (totalSessions > 0) totalStudySecs / totalSessions else 0L

    /** Focus seconds of the 7 days ending [weeksAgo] weeks before today. */
    fun weekSecs(weeksAgo: Int): Long = focusSecs.dropLast(7 * weeksAgo).takeLast(7).sum()

    fun dayLabel(index: Int): String =
        SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(KEY_FORMAT.parse(dayKeys[index])!!)

    companion object {
        // Locale.US keeps the keys in ASCII digits whatever the device locale. This one
        // SimpleDateFormat is shared, and SimpleDateFormat is not thread-safe.
        val KEY_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        /** The snapshot of the [days] days ending today. */
        fun compute(context: Context, days: Int = 28): StatsSnapshot {
            val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            val analytics = context.getSharedPreferences("studytimer_analytics_prefs", Context.MODE_PRIVATE)
            // The calendar starts days − 1 back, so with 28 the first key is 27 days ago and the
            // last is today.
            val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1 - days) }
            val keys = List(days) { KEY_FORMAT.format(cal.time).also { cal.add(Calendar.DAY_OF_YEAR, 1) } }
            // An unset or non-positive goal falls back to 7200 s, which is 2 hours.
            val dailyGoal = prefs.getLong("daily_goal_secs", 0L).takeIf { it > 0 } ?: 7200L
            val subjects = HashMap<String, Long>()
            // Sums each subject's seconds across all the days.
            keys.forEach { key -> SubjectStore.subjectDurationsForDay(context, key).forEach { (id, secs) -> subjects[id] = (subjects[id] ?: 0L) + secs } }
            // A day's own goal counts only when it is positive; otherwise dailyGoal applies.
            return StatsSnapshot(keys, keys.map { prefs.getLong("${it}_focus_total", 0L) },
                keys.map { prefs.getLong("${it}_goal_secs", 0L).takeIf { g -> g > 0 } ?: dailyGoal }, subjects,
                analytics.getLong("stats_total_sessions", 0L), analytics.getLong("stats_total_study_secs", 0L))
        }
    }
}
