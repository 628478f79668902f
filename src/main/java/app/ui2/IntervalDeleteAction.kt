/*
 * Deletes one recorded focus interval from the stored timeline, then refreshes everything that
 * depends on it. The timeline edit runs under a lock and is saved before the day view is redrawn.
 * For a day other than today, that day's subject total is also reduced. Stats, streak, celebration
 * check, widgets, a toast and the caller's onRefresh then follow in that order.
 */
package app.ui2

import com.dorberix.JAI.BlockInfo
import com.dorberix.JAI.StudyWidgetProvider
import kotlin.math.min

internal class IntervalDeleteAction(private val panel: PlannerFragment, private val block: BlockInfo, private val dateKey: String, private val isToday: Boolean, private val onRefresh: (() -> Unit)) : (() -> Unit) {
    override fun invoke() {
        val activity = panel.mainActivity
        val startMs = block.startMs
        val endMs = block.endMs
        // Locks on the FocusTimeline object so the read, edit and save are not interleaved with
        // other writers that lock it too.
        synchronized(FocusTimeline) {
            val timeline = FocusTimeline.getTimeline(activity).toMutableList()
            // Removes every entry stamped at the block's start, not only the first one found.
            timeline.removeAll { it.timestamp == startMs }
            val endEntry = timeline.find { it.timestamp == endMs }
            // The entry at the end time is removed only when its state is IDLE; an entry with any
            // other state at that time stays.
            if (endEntry != null && endEntry.state == "IDLE") {
                timeline.remove(endEntry)
            }
            FocusTimeline.saveTimeline(timeline, activity)
        }
        panel.refreshDay(dateKey)
        if (!isToday) {
            // A block with no subject is charged to the subject that SubjectStore.resolve returns.
            val resolvedId = block.subjectId ?: (SubjectStore.resolve(panel.mainActivity).id)
            val totals = SubjectStore.totals(panel.mainActivity, dateKey)
            val existing = totals[resolvedId] ?: 0L
            // Caps the subtraction at the stored total so it cannot go negative, e.g. existing 600
            // and secs 900 subtracts 600.
            val adjustAmt = min(existing, block.secs)
            if (adjustAmt > 0) {
                SubjectStore.adjust(-adjustAmt, panel.mainActivity, resolvedId, dateKey)
            }
        }
        activity.invalidateStatsCache()
        activity.refreshStatsPanel()
        activity.recalculateStreak()
        activity.checkCelebration()
        StudyWidgetProvider.updateAllWidgets(activity)
        ToastHelper.show(panel.mainActivity, "Interval deleted", 0)
        onRefresh()
    }
}
