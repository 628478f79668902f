/*
 * Long-press handler for goal cards: mode 0 starts a drag and drop of the card, and mode 1 shows
 * the controller's options for the goal.
 */
package app.ui2

import android.content.ClipData
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import com.dorberix.JAI.PlannerGoal

/** Long-click on a goal card: starts dragging the card (mode 0) or hands the goal to the dashboard (mode 1). */
class GoalDragListener private constructor(
    val mode: Int,
    val goal: PlannerGoal,
    val owner: Any,
) : View.OnLongClickListener {

    constructor(goal: PlannerGoal, goalCard: LinearLayout) : this(0, goal, goalCard)

    constructor(controller: DashboardController, goal: PlannerGoal) : this(1, goal, controller)

    override fun onLongClick(view: View): Boolean {
        when (mode) {
            0 -> {
                val goalCard = owner as LinearLayout
                val shadow = View.DragShadowBuilder(goalCard)
                // The goal id travels both as the clip text labelled goal_id and as the drag's
                // local state, for a drop target to read.
                view.startDragAndDrop(ClipData.newPlainText("goal_id", goal.id), shadow, goal.id, 0)
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            else -> {
                val controller = owner as DashboardController
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                controller.showGoalOptions(goal, 0)
            }
        }
        // Returning true marks the long-press as consumed.
        return true
    }
}
