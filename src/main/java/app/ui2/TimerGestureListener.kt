/*
 * Turns taps on the timer container into timer actions on the activity. Every tap first dismisses
 * the gesture hint. A single tap is always consumed, while a double tap is consumed only when it
 * changes the timer state.
 */
package app.ui2

import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.FrameLayout
import com.dorberix.JAI.MainActivity

// Timer gestures: double tap pauses or resumes, single tap toggles the controls for the current orientation.
class TimerGestureListener(
    private val screen: DashboardController,
    private val isLandscape: Boolean,
    private val activity: MainActivity,
    private val container: FrameLayout
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true from onDown lets the detector go on to report single and double taps for the
     * gesture.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onDoubleTap(e: MotionEvent): Boolean {
        screen.activity.dismissGestureHint()
        val act = activity
        when {
            // A study or break session pauses, and a paused timer resumes. Any other state, such
            // as idle, leaves the double tap unhandled.
            act.currentTimerState == TimerState.STUDYING || act.currentTimerState == TimerState.BREAK -> {
                act.handlePause()
                // A haptic failure is swallowed, so the pause still counts as handled.
                try { container.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) } catch (_: Exception) {}
                return true
            }
            act.currentTimerState == TimerState.PAUSED -> {
                act.handleStateToggle()
                try { container.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) } catch (_: Exception) {}
                return true
            }
        }
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        screen.activity.dismissGestureHint()
        if (isLandscape) activity.toggleLandscapeControls()
        else activity.togglePortraitFullscreenMode()
        return true
    }
}
