/*
 * Defers opening the record-week detail dialog until invoked, passing the label, start time, week
 * index and snapshot captured at construction.
 */
package app.ui2

import com.dorberix.JAI.StatsSnapshot

class RecordWeekAction(
    private val owner: DashboardController,
    private val weekLabel: String,
    private val startMs: Long,
    private val weekIndex: Int,
    private val snapshot: StatsSnapshot
) : () -> Unit {
    override fun invoke() {
        owner.activity.showRecordWeekDetailDialog(weekLabel, startMs, weekIndex, snapshot)
    }
}
