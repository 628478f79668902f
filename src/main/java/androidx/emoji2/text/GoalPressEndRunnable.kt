package androidx.emoji2.text

import android.view.View
import app.ui2.DashboardController
import com.dorberix.JAI.PlannerGoal

/** The end of a goal button's press: the button grows back, then the timer starts on the goal. */
class GoalPressEndRunnable(val view: View, val dashboard: DashboardController, val goal: PlannerGoal, val kind: Int) : Runnable {
    override fun run() {
        view.animate().scaleX(1f).scaleY(1f).setDuration(90L).start()
        dashboard.startFocusForGoal(goal)
    }
}
