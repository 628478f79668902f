/*
 * Stores the picked study and break lengths in minutes and in seconds, updates the live countdown
 * if the timer is idle, and reopens the settings screen with the timer tab rebuilt.
 */
package app.ui2

import android.content.SharedPreferences
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import com.dorberix.JAI.MainActivity

/**
 * Saves the chosen study and break intervals and reopens the timer settings.
 */
class TimerSettingsClickListener(
    private val prefs: SharedPreferences,
    private val studyMinutes: Long,
    private val breakMinutes: Long,
    private val activity: MainActivity,
    private val feedbackView: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Seconds are minutes times 60, so 25 study minutes store 1500.
        prefs.edit().putLong("study_interval_minutes", studyMinutes).putLong("focus_countdown_secs", studyMinutes * 60L)
            .putLong("break_interval_minutes", breakMinutes).putLong("break_countdown_secs", breakMinutes * 60L).apply()
        // Only an idle timer is reset, so a running session keeps its current countdown.
        if (activity.currentTimerState == TimerState.IDLE) {
            activity.focusCountdownSecs = studyMinutes * 60L
            activity.focusRemainingSecs = studyMinutes * 60L
        }
        try {
            feedbackView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (_: Exception) {}
        activity.tabPageCache.remove(activity.settingsTabKey(MainSection.TIMER))
        activity.navigateToPanel(Screen.SETTINGS)
    }
}
