package app.ui2

import android.content.Context

/** The leaderboard's own settings are these flags. */
typealias LeaderboardPrefs = FeatureFlags

/** Leaderboard sharing settings as stored in StudyTimerPrefs. */
object FeatureFlags {
    private fun prefs(context: Context) = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /**
     * Both sharing flags default to on until the user turns them off.
     */
    fun isLeaderboardParticipating(context: Context): Boolean = prefs(context).getBoolean("leaderboard_participating", true)

    /**
     * apply() writes in the background; reads in this process see the new value at once.
     */
    fun setParticipating(context: Context, participating: Boolean) =
        prefs(context).edit().putBoolean("leaderboard_participating", participating).apply()

    fun isLiveStatusSharing(context: Context): Boolean = prefs(context).getBoolean("leaderboard_share_live_status", true)
}
