package app.ui2

import android.content.Context

/** The user's own study totals, from the per-day subject times that SubjectStore keeps. */
object StudyStats {
    /** Seconds studied on [dateKey] (yyyy-MM-dd). */
    fun studySecondsOn(context: Context, dateKey: String): Long = SubjectStore.totals(context, dateKey).values.sum()

    /** Sends today's time, with the subject being studied, to the leaderboard (blocking). */
    fun recordStudyState(context: Context, isStudying: Boolean, subject: String?, color: String?) {
        StudyRoomStore.submitLeaderboardTime(context, if (isStudying) subject.orEmpty() else "", color ?: "#3b82f6",
            studySecondsOn(context, LeaderboardSession.today()).toInt())
    }
}
