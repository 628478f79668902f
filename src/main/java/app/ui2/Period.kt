package app.ui2

/** Leaderboard periods; [key] is the backend's name for each. */
enum class Period(val key: String, val label: String) {
    /**
     * Keys are the backend's names, so keep them as they are even if labels change.
     */
    DAILY("daily", "Daily"),
    WEEKLY("weekly", "Weekly"),
    MONTHLY("monthly", "Monthly")
}
