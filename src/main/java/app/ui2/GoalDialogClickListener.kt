package app.ui2

import android.app.Dialog
import android.view.View
import com.dorberix.JAI.PlannerGoal

/**
 * Click listener for the actions of a goal dialog.
 * [0] dismiss + showTimelineDialog, [1] dismiss + confirm removal of the goal,
 * otherwise dismiss + showGoalCreatorDeferred.
 */
class GoalDialogClickListener(
    private val dialog: Dialog,
    private val host: PlannerFragment,
    private val goal: PlannerGoal,
    private val mode: Int
) : View.OnClickListener {
    /**
     * Each branch dismisses the dialog before opening the next screen, so two dialogs are never
     * shown at once.
     */
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                dialog.dismiss()
                host.showTimelineDialog(goal)
            }
            1 -> {
                dialog.dismiss()
                val msg = "Are you sure you want to remove '" + goal.title + "' from your planner?"
                // Removal runs only from the confirm callback; cancelling the confirm dialog
                // leaves the goal in the planner.
                host.showConfirmDialog("Delete Goal?", msg) { host.removeGoal(goal) }
            }
            else -> {
                dialog.dismiss()
                // The goal creator is opened through the deferred path with a second argument of
                // 0.
                host.showGoalCreatorDeferred(goal, 0)
            }
        }
    }
}
