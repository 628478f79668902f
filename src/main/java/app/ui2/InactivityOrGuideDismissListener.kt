package app.ui2

import android.content.Context
import android.content.DialogInterface

/**
 * Dialog dismiss listener.
 * [0] notifies the activity that the inactivity dialog was dismissed.
 * Otherwise marks the app guide as seen.
 */
class InactivityOrGuideDismissListener(private val owner: PlannerFragment, private val mode: Int) :
    DialogInterface.OnDismissListener {
    /**
     * The dialog parameter can be null and is never read.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        // Any mode other than 0 takes the guide branch.
        when (mode) {
            0 -> {
                // Mode 0 only reports the dismissal and writes no preference.
                owner.mainActivity.onInactivityDialogDismissed()
            }
            else -> {
                // The flag is saved in StudyTimerPrefs with apply(), so dismissing the guide in
                // any way marks it as seen.
                owner.mainActivity
                    .getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("has_seen_app_guide", true)
                    .apply()
            }
        }
    }
}
