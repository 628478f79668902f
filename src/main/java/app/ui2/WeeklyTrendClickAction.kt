/*
 * Captures a time window's start and end along with a stats snapshot, and passes them unchanged to
 * the activity's dialog when invoked.
 */
package app.ui2

import com.dorberix.JAI.StatsSnapshot

// Opens the weekly trend detail dialog.
class WeeklyTrendClickAction(
    private val screen: DashboardController,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val snapshot: StatsSnapshot
) : () -> Unit {
    override fun invoke() {
        screen.activity.showWeeklyTrendDetailDialog(windowStart, windowEnd, snapshot)
    }
}
