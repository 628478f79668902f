package app.ui2

import android.content.Context
import org.json.JSONObject

/** The user's own study totals, from the per-day subject durations (milliseconds) in StudyTimerPrefs. */
object StudyStats {
    /** Seconds studied on [dateKey] (yyyy-MM-dd). */
    fun countSessions(context: Context, dateKey: String): Long = try {
        val day = JSONObject(context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            .getString("daily_subject_durations_json", "{}") ?: "{}").optJSONObject(dateKey)
        day?.keys()?.asSequence()?.sumOf { day.optLong(it, 0L) }?.div(1000L) ?: 0L
    } catch (e: Exception) {
        0L
    }

    /** Sends today's time, with the subject being studied, to the leaderboard (blocking). */
    fun recordStudyState(context: Context, isStudying: Boolean, subject: String?, color: String?) {
        StudyRoomStore.fetchLeaderboardBlock(context, if (isStudying) subject.orEmpty() else "", color ?: "#3b82f6",
            countSessions(context, LeaderboardSession.today()).toInt())
    }
}
