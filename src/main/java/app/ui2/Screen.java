package app.ui2;

/**
 * Seven screen constants, with ordinals in the order declared below.
 */
public enum Screen {
    FOCUS,
    PLANNER,
    STATS,
    COMMUNITY,
    SETTINGS,
    HEATMAP,
    LEADERBOARD
}
