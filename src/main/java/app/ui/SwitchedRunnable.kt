/*
 * Runs one of five UI actions chosen by the integer type code. It casts its two untyped arguments
 * to whatever that case needs, so arguments of the wrong types throw ClassCastException when the
 * runnable runs. Type 4 starts a TaggedRunnable once its scale animation ends.
 */
package app.ui

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import android.widget.Toast

import anim.TaggedRunnable

import com.dorberix.JAI.CloudSyncManager.SyncResult
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.PlannerGoal

import app.ui2.GoalToggleAction
import app.ui2.ToastHelper
import app.ui2.PlannerFragment

/**
 * What arg1 and arg2 must be depends on type; for example, type 5 needs a SyncResult and then a
 * MainActivity.
 */
class SwitchedRunnable(
    @JvmField val arg1: Any?,
    @JvmField val type: Int,
    @JvmField val arg2: Any?
) : Runnable {

    override fun run() {
        if (type == 2) {
            MainActivity.showKeyboard(
                arg1 as MainActivity,
                arg2 as View
            )
        } else if (type == 3) {
            (arg1 as PlannerFragment).dashboard.startFocusForGoal(arg2 as PlannerGoal)
        } else if (type == 4) {
            (arg1 as View).animate().scaleX(1.0f).scaleY(1.0f).setDuration(90)
                .withEndAction(TaggedRunnable(arg2 as GoalToggleAction, 11)).start()
        } else if (type == 5) {
            val result = arg1 as SyncResult
            val activity = arg2 as MainActivity
            // Success is checked first, so a result that is both successful and unauthenticated
            // shows the success toast.
            if (result.isSuccess) {
                ToastHelper.show(activity, "Cloud backup completed successfully!", Toast.LENGTH_SHORT)
            } else if (result.isUnauthenticated) {
                ToastHelper.show(activity, "Please sign in with Google first.", Toast.LENGTH_LONG)
            } else {
                // A null error message is replaced by a connectivity hint.
                val err: String? = result.errorMessage
                ToastHelper.show(
                    activity, "Backup failed: " + (if (err != null) err else "Check your internet connection"),
                    Toast.LENGTH_LONG)
            }
        } else {
            // Every type other than 2 to 5, including 0 and 1, lands here.
            val numberView = arg1 as TextView
            val activity: Activity = arg2 as MainActivity
            numberView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).start()
            // HapticFeedbackConstants.CONFIRM exists only from API 30, so older devices get just
            // the animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    activity.getWindow().getDecorView().performHapticFeedback(
                        HapticFeedbackConstants.CONFIRM)
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
