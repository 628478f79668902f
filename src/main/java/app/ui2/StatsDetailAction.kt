/*
 * Opens the stats detail dialog chosen by caseIndex: 0 shows the best day, 1 shows goal success,
 * and any other value shows the average session, each built from the captured snapshot.
 */
package app.ui2

import com.dorberix.JAI.StatsSnapshot

class StatsDetailAction(
    private val owner: DashboardController,
    private val snapshot: StatsSnapshot,
    private val caseIndex: Int
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> owner.activity.showBestDayDetailDialog(snapshot.bestDayLabel, snapshot.bestDaySecs, snapshot)
            1 -> owner.activity.showGoalSuccessDetailDialog(snapshot)
            else -> owner.activity.showAvgSessionDetailDialog(snapshot)
        }
    }
}
