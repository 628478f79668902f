package app.ui2;

/**
 * Three tab constants, OVERVIEW, TIMELINE and PLANNER, in this order.
 */
public enum StatsTab {
    OVERVIEW,
    TIMELINE,
    PLANNER
}
