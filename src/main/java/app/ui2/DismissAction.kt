package app.ui2

import android.app.Dialog

/** Closes [dialog] once a goal action is picked from it; with [refresh] the planner's goal list is redrawn too. */
class DismissAction(private val dialog: Dialog, private val owner: PlannerFragment, private val refresh: Boolean) : () -> Unit {
    override fun invoke() {
        // The dialog closes before the goal list is redrawn.
        dialog.dismiss()
        if (refresh) owner.refreshDay("")
    }
}
