package com.dorberix.JAI

/** One goal's state in a day's planner snapshot, as the goal history's day detail reads it. */
typealias PlannerGoalSnapshot = app.ui2.PlannerSnapshot
