/*
 * Suspend action whose kind decides what state holds: kind 0 treats it as a Context and runs a
 * cloud sync, and any other kind waits 700 ms, then stops a SwipeRefreshLayout's spinner.
 */
package app.ui2

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.delay

class RefreshSuspendLambda(
    val kind: Int,
    val state: Any?
) {
    suspend operator fun invoke() {
        when (kind) {
            0 -> {
                val context = state as Context
                CloudSyncHelper.performSync(context, true)
            }
            else -> {
                val refreshLayout = state as SwipeRefreshLayout
                delay(700L)
                refreshLayout.isRefreshing = false
            }
        }
    }
}
