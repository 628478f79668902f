package app.ui2

import android.content.Context
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/** Whether this user takes part in the leaderboard (`leaderboard_participating`, read by FeatureFlags). */
object LeaderboardSettings {
    fun setParticipationEnabled(context: Context, enabled: Boolean) {
        // apply() writes in the background, but later reads in this process already see the new
        // value.
        context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putBoolean("leaderboard_participating", enabled).apply()
    }
}

/** After joining the leaderboard: today's time is sent, the opt-in card goes and the list is fetched anew. */
class LeaderboardRefreshTask(
    private val panel: LeaderboardPanel,
    private val container: LinearLayout,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The sync runs before the fetch, so the list can include the time just sent. The fetch is
        // forced past the 15 s cache.
        PeriodicLeaderboardSync(panel, container).run()
        // The redraw touches views, so it runs on the main thread.
        withContext(Dispatchers.Main) { panel.refreshList(container, false, true) }
    }
}
