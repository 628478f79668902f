/*
 * Sends the profile's bio, avatar URL, name and daily goal off the main thread, then restores the
 * save button and handles the outcome. On success it clears stored drafts and opens settings, a
 * local rejection shows a dialog, and a network error also opens settings.
 */
package com.dorberix.JAI

import android.content.Context
import android.widget.Button
import android.widget.Toast
import app.ui2.FocusTimeline
import app.ui2.Screen
import app.ui2.ToastHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The name and bio come through Ref holders read when submitting, so edits made to them before
 * saving are sent.
 */
class SaveProfileCoroutine(
    private val activity: MainActivity,
    private val userId: String,
    private val examId: String,
    private val nameRef: Ref.ObjectRef<String>,
    private val profile: UserProfile,
    private val bioRef: Ref.ObjectRef<String>,
    private val saveButton: Button
) {

    /**
     * After withContext the button and dialogs are touched on the caller's dispatcher, so call
     * this from a main-thread coroutine.
     */
    suspend fun saveProfile() {
        // Submit the profile on the IO dispatcher
        val result = withContext(Dispatchers.IO) {
            submitProfile(
                userId,
                activity,
                examId,
                bioRef.element,
                profile.avatarUrl,
                nameRef.element,
                profile.dailyGoalMinutes
            )
        }

        // Restore the save button and report the result
        saveButton.isEnabled = true
        // Restored before the branch so the button works again in every outcome.
        saveButton.text = "Save Profile Changes"

        when (result) {
            is ProfileSyncService.SubmissionResult.Success -> {

                // Drafts are removed only on success, so a rejected or failed save keeps them.
                activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit()
                    .remove("__draft_profile_name__")
                    .remove("__draft_profile_bio__")
                    .remove("__draft_profile_exam__")
                    .apply()

                ToastHelper.show(activity, result.message, Toast.LENGTH_LONG)
                activity.navigateToPanel(Screen.SETTINGS)
            }

            is ProfileSyncService.SubmissionResult.RejectedLocally -> {
                // No navigation here, leaving the user on the form to pick another name.
                FocusTimeline.showInfoDialog(activity, activity.themeCoordinator, "Name Not Allowed", result.reason)
            }

            is ProfileSyncService.SubmissionResult.NetworkError -> {
                ToastHelper.show(activity, result.message, Toast.LENGTH_LONG)
                activity.navigateToPanel(Screen.SETTINGS)
            }

        }
    }
}
