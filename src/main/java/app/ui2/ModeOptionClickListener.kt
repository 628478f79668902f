/*
 * Handles a tap on one of four timer mode options, picked by the mode number given at
 * construction: 0 stopwatch, 1 countdown, 2 subject, and any other value lecture. Each branch
 * first asks PlannerFragment.shouldBlockModeChange and returns with nothing changed when it says
 * so. Otherwise it saves the mode and the lecture flag to preferences, copies the mode onto the
 * activity's timerMode, and navigates. Time values on the activity are only reset while its timer
 * is IDLE, so a session already running keeps its current numbers.
 */
package app.ui2

import android.content.SharedPreferences
import android.view.View
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.safeLong

class ModeOptionClickListener(
    private val mode: Int,
    private val preferences: SharedPreferences,
    private val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                if (PlannerFragment.shouldBlockModeChange(activity)) return
                preferences
                    .edit()
                    .putString("timer_mode", "STOPWATCH")
                    .putBoolean("lecture_mode_enabled", false)
                    .apply()
                activity.timerMode = "STOPWATCH"
                if (activity.currentTimerState == TimerState.IDLE) {
                    // Stopwatch counts up, so an idle timer starts from zero remaining; a running
                    // one is left untouched.
                    activity.focusRemainingSecs = 0L
                }
                activity.navigateToPanel(Screen.SETTINGS)
            }

            1 -> {
                if (PlannerFragment.shouldBlockModeChange(activity)) return
                // Setting minutes converted to seconds; with the default of 25 this gives 1500.
                val currentCountdownSecs =
                    preferences.safeLong("study_interval_minutes", 25L) * 60L
                preferences
                    .edit()
                    .putString("timer_mode", "COUNTDOWN")
                    .putBoolean("lecture_mode_enabled", false)
                    .putLong("focus_countdown_secs", currentCountdownSecs)
                    .apply()
                activity.timerMode = "COUNTDOWN"
                if (activity.currentTimerState == TimerState.IDLE) {
                    // Both fields are set together so an idle countdown starts full, e.g. 1500 of
                    // 1500 seconds.
                    activity.focusCountdownSecs = currentCountdownSecs
                    activity.focusRemainingSecs = currentCountdownSecs
                }
                activity.navigateToPanel(Screen.SETTINGS)
            }

            2 -> {
                if (PlannerFragment.shouldBlockModeChange(activity)) return
                val currentCountdownSecs =
                    preferences.safeLong("study_interval_minutes", 25L) * 60L
                preferences
                    .edit()
                    .putString("timer_mode", "SUBJECT")
                    .putBoolean("lecture_mode_enabled", false)
                    .putBoolean("show_subject_pie_chart", true)
                    .putLong("focus_countdown_secs", currentCountdownSecs)
                    .apply()
                activity.timerMode = "SUBJECT"
                if (activity.currentTimerState == TimerState.IDLE) {
                    activity.focusCountdownSecs = currentCountdownSecs
                    activity.focusRemainingSecs = currentCountdownSecs
                }
                activity.navigateToPanel(Screen.SETTINGS)
            }

            else -> {
                if (PlannerFragment.shouldBlockModeChange(activity)) return
                // Schedules count as present only when the stored JSON is neither missing, empty
                // nor the literal empty array "[]".
                val hasSchedules =
                    !preferences.getString("lecture_schedules_json", "").isNullOrEmpty() &&
                        preferences.getString("lecture_schedules_json", "[]") != "[]"
                preferences
                    .edit()
                    .putString("timer_mode", "LECTURE")
                    .putBoolean("lecture_mode_enabled", true)
                    .apply()
                activity.timerMode = "LECTURE"
                // With no schedules, the schedule manager dialog opens instead of the focus panel.
                if (hasSchedules) {
                    activity.navigateToPanel(Screen.FOCUS)
                } else {
                    activity.showLectureScheduleManagerDialog()
                }
            }
        }
    }
}
