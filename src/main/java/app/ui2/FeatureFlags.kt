package app.ui2

import android.content.Context

/** Leaderboard sharing settings as stored in StudyTimerPrefs. */
object FeatureFlags {
    private fun prefs(context: Context) = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    fun isLeaderboardParticipating(context: Context): Boolean = prefs(context).getBoolean("leaderboard_participating", true)

    fun isLiveStatusSharing(context: Context): Boolean = prefs(context).getBoolean("leaderboard_share_live_status", true)
}
