/*
 * Fetches leaderboard entries on the IO dispatcher, then applies the result to the shared
 * LeaderboardView state and redraws the list only when needed. onComplete runs once on each path
 * that finishes without an exception.
 */
package app.ui2

import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LeaderboardRefresher(
    private val leaderboardList: LinearLayout,
    private val onComplete: (() -> Unit)?,
    private val state: LeaderboardView,
    private val isSilent: Boolean,
    private val force: Boolean
) {
    suspend fun run() {
        val raw =
            withContext(Dispatchers.IO) { state.fetchEntries(force) }
        // A detached list leaves the state and shimmer as they were, and only the callback runs.
        if (!leaderboardList.isAttachedToWindow) onComplete?.invoke()
        else {
            state.shimmerAnimator?.cancel(); state.shimmerAnimator = null
            state.shimmerViews.clear()
            // The old placeholder flag is kept so that a list still showing placeholders is
            // redrawn even when the fetched entries equal the stored ones or, outside silent mode,
            // the fetch failed.
            val wasPlaceholder = state.placeholder; state.placeholder = false
            if (raw.isSuccess) {
                val newEntries = raw.getOrDefault(emptyList())
                if (newEntries != state.entries || wasPlaceholder) {
                    state.entries = newEntries; state.render(leaderboardList)
                }
            } else if (!isSilent) {
                ToastHelper.show(
                    state.activity,
                    "Could not refresh leaderboard. Check internet connection.",
                    Toast.LENGTH_SHORT
                )
                if (wasPlaceholder) state.render(leaderboardList)
            }
            onComplete?.invoke()
        }
    }
}
