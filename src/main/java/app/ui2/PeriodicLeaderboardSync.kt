/*
 * Runs one of two leaderboard jobs, picked by the argument order of the public constructor used.
 * The (state, list) order submits today's total and then renders once; the (list, state) order
 * loops silent refreshes. Both read and draw through the shared LeaderboardView.
 */
package app.ui2

import android.widget.LinearLayout
import app.util.TodayFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

class PeriodicLeaderboardSync private constructor(
    private val kind: Int,
    private val leaderboardList: LinearLayout,
    private val state: LeaderboardView
) {
    constructor(leaderboardList: LinearLayout, state: LeaderboardView) : this(1, leaderboardList, state)

    constructor(state: LeaderboardView, leaderboardList: LinearLayout) : this(0, leaderboardList, state)

    suspend fun run() {
        when (kind) {
            0 -> runInitial()
            else -> runPeriodic()
        }
    }

    suspend fun runInitial() {
        val owner = state.activity
        // Today's date string keys the stats lookup, and the !! throws if the formatter returns
        // null.
        val today = TodayFormatter.format(SimpleDateFormat("yyyy-MM-dd", Locale.US))!!
        val todayTotal = StudyStats.studySecondsOn(owner, today).toInt()
        withContext(Dispatchers.IO) {
            // Today's study seconds are posted with an empty name argument and the default blue
            // colour on the IO dispatcher, before the list is drawn on Main.
            StudyRoomStore.submitLeaderboardTime(owner, "", "#3b82f6", todayTotal)
        }
        withContext(Dispatchers.Main) {
            state.render(leaderboardList)
        }
    }

    suspend fun runPeriodic() {
        delay(15000L)
        // Refreshes silently every 15 seconds while the list is on screen
        while (leaderboardList.isAttachedToWindow) {
            // Ticks where placeholders still show are skipped, and the loop keeps waiting.
            if (!state.placeholder) {
                state.refreshList(leaderboardList, true, true)
            }
            delay(15000L)
        }
    }

}
