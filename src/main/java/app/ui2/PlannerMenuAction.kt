package app.ui2

/** An entry of the planner options menu: 0 the weekly goal tracker, 1 yesterday's goals, other kinds the goal colours. */
class PlannerMenuAction(val dashboard: DashboardController, val kind: Int) : () -> Unit {
    override fun invoke() {
        // Any kind other than 0 and 1 opens the theme picker.
        when (kind) {
            0 -> dashboard.showGoalTracker()
            1 -> dashboard.showYesterdayGoals()
            else -> dashboard.showPlannerThemePicker()
        }
    }
}
