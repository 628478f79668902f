/*
 * Captures the active and total day counts, today's index and a stats snapshot, then passes them
 * unchanged to the activity's dialog when invoked.
 */
package app.ui2

import com.dorberix.JAI.StatsSnapshot

// Opens the active days detail dialog.
class ActiveDaysClickAction(
    private val screen: DashboardController,
    private val activeDays: Int,
    private val totalDays: Int,
    private val todayIndex: Int,
    private val snapshot: StatsSnapshot
) : () -> Unit {
    override fun invoke() {
        screen.activity.showActiveDaysDetailDialog(activeDays, totalDays, todayIndex, snapshot)
    }
}
