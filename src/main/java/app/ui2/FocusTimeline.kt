package app.ui2

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The focus/break timeline store, its dialogs, and the sign-in state of the app.
 */
object FocusTimeline {
    // region Account (auth state)
    fun authPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("studytimer_auth_prefs", Context.MODE_PRIVATE)

    fun isLoggedIn(context: Context): Boolean = authPrefs(context).getBoolean("is_logged_in", false)

    fun isGuest(context: Context): Boolean = authPrefs(context).getBoolean("is_guest", false)
    // endregion

    // region Timeline store and dialogs (planner issue)

    /**
     * Makes sure [dateStr] has its entry in the per-day subject durations
     * (`daily_subject_durations_json`), so the day's subject totals start from what was recorded.
     */
    fun updateDailySubjectDurations(context: Context, dateStr: String) {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val daily = try {
            JSONObject(prefs.getString("daily_subject_durations_json", "{}") ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        if (!daily.has(dateStr)) {
            daily.put(dateStr, JSONObject())
            prefs.edit().putString("daily_subject_durations_json", daily.toString()).apply()
        }
    }
    // endregion

    // region Subjects and stats
    // endregion

    // region Timer
    // endregion
}
