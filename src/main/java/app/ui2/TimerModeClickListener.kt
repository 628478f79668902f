/*
 * Applies a timer mode picked from a card list. It stores the key in the shared ref, the activity
 * and preferences, redraws the cards, then dismisses the dialog and runs the completion callback,
 * in that order.
 */
package app.ui2

import android.app.Dialog
import android.content.SharedPreferences
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.safeLong
import kotlin.jvm.internal.Ref

class TimerModeClickListener(
    private val modeRef: Ref.ObjectRef<String?>,
    private val key: String,
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
    private val dialog: Dialog,
    private val onComplete: () -> Unit,
    private val container: LinearLayout,
    private val options: List<Triple<String, String, String>>,
    private val position: Int,
    private val selected: Boolean,
    private val level: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        modeRef.element = key
        activity.timerMode = key
        // The mode is written under two keys, and lecture_mode_enabled is true only for LECTURE,
        // so picking any other mode clears it.
        val editor = prefs.edit().putString("timer_mode", key).putString("timerMode", key).putBoolean("lecture_mode_enabled", key == "LECTURE")
        if (key == "SUBJECT") editor.putBoolean("show_subject_pie_chart", true)
        if (key == "COUNTDOWN") {
            val minutes = prefs.safeLong("study_interval_minutes", 25L)
            // For example, when safeLong yields 25 minutes this gives 1500 seconds, stored as both
            // the countdown length and the remaining time.
            val secs = minutes * 60L
            editor.putLong("focus_countdown_secs", secs).putLong("focus_remaining_secs", secs)
            // Live values are reset only while the timer is idle, so a running session keeps its
            // remaining time.
            if (activity.currentTimerState == TimerState.IDLE) {
                activity.focusCountdownSecs = secs
                activity.focusRemainingSecs = secs
            }
        }
        editor.apply()
        TimerHelpers.renderTimerModeCards(container, options, modeRef, activity, position, selected, prefs, dialog, onComplete, level)
        dialog.dismiss()
        onComplete()
    }
}
