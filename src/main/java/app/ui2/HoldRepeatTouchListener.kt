/*
 * Implements press-and-hold stepping on a button. ACTION_DOWN applies one step at once through
 * applyHoldStep, shrinks the view and posts the repeater after a 350 ms delay. ACTION_UP or
 * ACTION_CANCEL removes that post and restores the view's scale.
 */
package app.ui2

import android.content.SharedPreferences
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Ref

class HoldRepeatTouchListener(
    private val counter: Ref.IntRef,
    private val handler: Handler,
    private val repeater: HoldRepeatTicker,
    private val prefs: SharedPreferences,
    private val prefKey: String,
    private val stepSize: Long,
    private val minValue: Long,
    private val maxValue: Long,
    private val initialValue: Long,
    private val activity: MainActivity,
    private val label: TextView,
    private val unitSuffix: String,
    private val valueView: TextView,
) : View.OnTouchListener {
    @Suppress("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The counter is reset on every new press before it is handed to applyHoldStep.
                counter.element = 0
                PlannerFragment.applyHoldStep(prefs, prefKey, stepSize, counter, minValue, maxValue, initialValue, activity, label, unitSuffix, valueView)
                v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(80).start()
                handler.postDelayed(repeater, 350)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Removes every pending post of the repeater from the handler, so stepping stops
                // when the finger lifts or the gesture is cancelled.
                handler.removeCallbacks(repeater)
                v.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
        }
        // Returning true for every action, including moves, keeps the gesture on this view so that
        // it receives the final UP or CANCEL.
        return true
    }
}
