/*
 * Value type pairing a date string with a goal length in seconds and a timestamp.
 */
package app.ui2

data class GoalHistoryEntry(val date: String, val goalSecs: Long, val timestamp: Long)
