package androidx.lifecycle

import app.ui2.DashboardController

/**
 * The app's own small callbacks, by kind (not a lifecycle API): kind 3 refreshes the focus
 * dashboard after a timer-mode or preset change; kind 6 is the cancel of the "Pause Leaderboard
 * Participation?" dialog, which leaves participation on as it is.
 */
class DialogCallback(private val target: Any, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> (target as DashboardController).refreshDashboard()
            else -> Unit
        }
    }
}
