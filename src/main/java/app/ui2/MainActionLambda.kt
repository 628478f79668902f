/*
 * Runs one of several MainActivity actions chosen by mode. Some modes trigger an activity action
 * and return Unit. Others build or fetch an object that callers must cast: the conflict dialog,
 * preferences, view-model factory, store or extras, stats engine or screen controller. Any mode
 * outside 0 to 12 returns a new ScreenController.
 */
package app.ui2

import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Lambda

class MainActionLambda(
    private val mode: Int,
    private val activity: MainActivity
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                activity.navigateToPanel(Screen.FOCUS)
                return kotlin.Unit
            }
            1 -> return SyncConflictDialog(activity)
            // Mode 0 is Context.MODE_PRIVATE.
            2 -> return activity.getSharedPreferences("StudyTimerPrefs", 0)
            3 -> {
                activity.executeStateToggle()
                return kotlin.Unit
            }
            4 -> {
                activity.buildCurrentPanel()
                return kotlin.Unit
            }
            5 -> {
                activity.refreshStatsPanel()
                return kotlin.Unit
            }
            6 -> {
                activity.updateWallpaperLayer()
                activity.updateVisualStyles()
                activity.tabPageCache.clear()
                // Settings is navigated to again only when it is the panel showing, after the
                // cached tab pages were cleared.
                if (activity.currentPanel == Screen.SETTINGS) {
                    activity.navigateToPanel(Screen.SETTINGS)
                }
                return kotlin.Unit
            }
            7 -> return activity.defaultViewModelProviderFactory
            8 -> return activity.viewModelStore
            // Creation extras came with lifecycle 2.5; in this library set (activity 1.2.4) the
            // activity hands its view models the intent's extras as their default arguments.
            9 -> return activity.intent?.extras
            10 -> return DayStatsEngine(activity)
            11 -> {
                // A click while STUDYING, or in any other state not listed, does nothing.
                if (activity.currentTimerState == TimerState.IDLE || activity.currentTimerState == TimerState.PAUSED
                    || activity.currentTimerState == TimerState.BREAK
                ) {
                    activity.handleStateToggle()
                }
                return kotlin.Unit
            }
            12 -> {
                val sharedPreferences = activity.getSharedPreferences("StudyTimerPrefs", 0)
                // The preference defaults to true, so face-up pausing works until it is turned
                // off, and only while STUDYING.
                if (sharedPreferences.getBoolean("flip_to_focus_pause_face_up", true)
                    && activity.currentTimerState == TimerState.STUDYING
                ) {
                    activity.handlePause()
                }
                return kotlin.Unit
            }
            else -> return ScreenController(activity)
        }
    }
}
