package app.ui2

/** The planner's callers name the dashboard hub so. */
typealias PlannerFragment = DashboardController
