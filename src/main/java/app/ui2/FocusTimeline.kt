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

    /** The signed-in account's id, or null when nobody is signed in. */
    fun getUserId(context: Context): String? =
        authPrefs(context).getString("user_id", null)?.takeIf { isLoggedIn(context) && it.isNotBlank() }

    /** The sign-in methods linked to the account ("google", "password"). */
    fun providers(context: Context): Set<String> = authPrefs(context).getStringSet("auth_providers", null) ?: emptySet()

    /** Remembers the signed-in account; it is no longer a guest. */
    fun signIn(context: Context, account: signin.SignInHelper.Account) {
        authPrefs(context).edit().putBoolean("is_logged_in", true).putString("user_id", account.uid)
            .putString("user_email", account.email).putStringSet("auth_providers", account.providers)
            .putBoolean("is_guest", false).putBoolean("has_completed_onboarding", true).apply()
    }

    /** Forgets the account (its local data stays); the next start shows the login screen. */
    fun signOut(context: Context) {
        authPrefs(context).edit().remove("is_logged_in").remove("user_id").remove("user_email")
            .remove("auth_providers").remove("is_guest").remove("has_completed_onboarding").apply()
    }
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
