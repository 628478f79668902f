/*
 * Turns a planner goal into one JSON object and back, so a list of goals can be stored as a JSON
 * array. toJson and fromJson use the same keys and must be changed together. Reading is lenient:
 * each missing key takes a default rather than failing. One default differs from the
 * constructor's: a stored object without reminderEnabled reads back as false, even when its
 * syncToLeaderboard is true.
 */
package com.dorberix.JAI

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A planner goal, kept as a JSON array in StudyTimerPrefs `session_goals_json`. A goal whose
 * leaderboard sync is on gets a reminder at [reminderHour]:[reminderMinute].
 */
data class PlannerGoal(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val note: String = "",
    val targetMinutes: Int = 0,
    val completed: Boolean = false,
    val completedAt: Long = 0L,
    val targetDate: String? = null,
    val syncToLeaderboard: Boolean = false,
    val reminderHour: Int = 9,
    val reminderMinute: Int = 0,
    val subjectName: String? = null,
    val repeatDays: List<Int> = emptyList(),
    val reminderEnabled: Boolean = syncToLeaderboard
) {
    /** The goal's subject, as the planner's schedulers name it. */
    val subjectId: String? get() = subjectName

    /**
     * Null targetDate and subjectName are written as JSON null rather than left out, and
     * repeatDays is written as a JSON array of ints, such as [1, 3].
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("note", note).put("targetMinutes", targetMinutes)
        .put("completed", completed).put("completedAt", completedAt).put("targetDate", targetDate ?: JSONObject.NULL)
        .put("syncToLeaderboard", syncToLeaderboard).put("reminderHour", reminderHour)
        .put("reminderMinute", reminderMinute).put("subjectName", subjectName ?: JSONObject.NULL)
        .put("repeatDays", JSONArray(repeatDays)).put("reminderEnabled", reminderEnabled)

    companion object {
        // A missing id gets a fresh UUID and a missing reminderHour gets 9. isNull is also true
        // for an absent key, so a missing targetDate or subjectName comes back as null.
        fun fromJson(json: JSONObject): PlannerGoal = PlannerGoal(
            id = json.optString("id", UUID.randomUUID().toString()),
            title = json.optString("title"),
            note = json.optString("note"),
            targetMinutes = json.optInt("targetMinutes"),
            completed = json.optBoolean("completed"),
            completedAt = json.optLong("completedAt"),
            targetDate = if (json.isNull("targetDate")) null else json.optString("targetDate"),
            syncToLeaderboard = json.optBoolean("syncToLeaderboard"),
            reminderHour = json.optInt("reminderHour", 9),
            reminderMinute = json.optInt("reminderMinute"),
            subjectName = if (json.isNull("subjectName")) null else json.optString("subjectName"),
            repeatDays = json.optJSONArray("repeatDays")?.let { days -> List(days.length()) { days.getInt(it) } } ?: emptyList(),
            reminderEnabled = json.optBoolean("reminderEnabled")
        )
    }
}
