/*
 * Acts as the drop target on one goal row. The row dims while a drag hovers over it. On a drop,
 * the dragged goal is moved to the target's index in a copy of the list, the copy is saved through
 * the planner, and the container is rebuilt. Every event returns true, so the row keeps receiving
 * the rest of the drag.
 */
package app.ui2

import android.view.DragEvent
import android.view.View
import android.widget.LinearLayout
import com.dorberix.JAI.PlannerGoal

class GoalDropListener(
    private val goal: PlannerGoal,
    private val goals: ArrayList<PlannerGoal>,
    private val planner: PlannerFragment,
    private val container: LinearLayout,
) : View.OnDragListener {
    override fun onDrag(v: View, event: DragEvent): Boolean {
        val act = planner.activity
        when (event.action) {
            DragEvent.ACTION_DRAG_ENTERED -> {
                v.alpha = 0.55f
                return true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                v.alpha = 1f
                return true
            }
            DragEvent.ACTION_DROP -> {
                v.alpha = 1f
                // The dragged goal id travels in localState
                val draggedId = event.localState as? String ?: return true
                if (draggedId.isEmpty()) return true
                if (draggedId == goal.id) return true

                val fromIndex = goals.indexOfFirst { it.id == draggedId }
                val toIndex = goals.indexOfFirst { it.id == goal.id }
                // Example: with [A, B, C], dropping A on C gives from 0 and to 2. Removing A
                // leaves [B, C], and inserting at 2 gives [B, C, A]. Moving down places the goal
                // after the target; moving up places it before.
                if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) return true

                val reordered = goals.toMutableList()
                val moved = reordered.removeAt(fromIndex)
                reordered.add(toIndex, moved)

                planner.saveSessionGoals(reordered)

                val snapshot = act.statsSnapshotCache ?: act.computeStatsSnapshot().also { act.statsSnapshotCache = it }
                // Existing rows are cleared first, so renderGoalList starts from an empty
                // container.
                container.removeAllViews()
                planner.renderGoalList(container)
                return true
            }
            DragEvent.ACTION_DRAG_LOCATION -> return true
            DragEvent.ACTION_DRAG_ENDED -> {
                v.alpha = 1f
                return true
            }
            else -> return true
        }
    }
}
