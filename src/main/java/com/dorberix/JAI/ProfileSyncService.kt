package com.dorberix.JAI

import android.content.Context
import org.json.JSONObject

/** Submits the account's public profile to the backend (`submit_profile`). */
object ProfileSyncService {
    sealed class SubmissionResult {
        class Success(val message: String) : SubmissionResult()
        class RejectedLocally(val reason: String) : SubmissionResult()
        class NetworkError(val message: String) : SubmissionResult()
    }

    /** Why [name] can't be a display name, or null when it can. */
    fun nameProblem(name: String): String? = when {
        name.isBlank() -> "Enter a name to show on your profile."
        // The length limit counts only after trimming, so surrounding spaces do not count.
        name.trim().length > 24 -> "A name can have at most 24 characters."
        // isLetterOrDigit accepts letters and digits of any script, not only ASCII.
        !name.trim().all { it.isLetterOrDigit() || it in " ._-" } -> "A name can hold letters, digits, spaces and . _ - only."
        else -> null
    }

    /**
     * Blocks on the network. A reply that is not a JSONObject throws ClassCastException, and one
     * without "message" throws JSONException.
     */
    fun submit(context: Context, params: JSONObject): String =
        (CloudSyncManager.rpc(context, "submit_profile", params) as JSONObject).getString("message")
}

/**
 * Checks the name here, then submits the profile (blocking: run it on IO). On success the name and
 * bio are kept as the local profile (`custom_display_name`, `profile_bio`), the track as `profile_field_of_study`.
 */
fun submitProfile(
    userId: String, activity: Context, examId: String, bio: String, avatarUrl: String?, name: String, dailyGoalMinutes: Int
): ProfileSyncService.SubmissionResult {
    // A rejected name never reaches the network.
    ProfileSyncService.nameProblem(name)?.let { return ProfileSyncService.SubmissionResult.RejectedLocally(it) }
    return try {
        val message = ProfileSyncService.submit(activity, JSONObject().put("p_user_id", userId).put("p_name", name.trim())
            .put("p_bio", bio).put("p_exam_id", examId).put("p_avatar_url", avatarUrl ?: JSONObject.NULL)
            .put("p_daily_goal_minutes", dailyGoalMinutes))
        // The local profile is written only after the server call returns, so a failure leaves it
        // unchanged.
        activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("custom_display_name", name.trim()).putString("profile_bio", bio)
            .putString("profile_field_of_study", examId).apply()
        ProfileSyncService.SubmissionResult.Success(message)
    } catch (e: Exception) {
        // Every exception, including a malformed reply, is reported as NetworkError.
        ProfileSyncService.SubmissionResult.NetworkError(e.message ?: "Could not reach the server")
    }
}
