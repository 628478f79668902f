/*
 * Runnable that bumps a shared tick counter, applies one hold step through
 * PlannerFragment.applyHoldStep with that count, and reposts itself on the handler with a delay
 * that shrinks as the count grows. It never stops itself, so the repeat ends only when its
 * callbacks are removed from the handler elsewhere.
 */
package app.ui2

import android.content.SharedPreferences
import android.os.Handler
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Self-rescheduling tick that repeats a hold step through [PlannerFragment.applyHoldStep].
 *
 * Adaptive delay curve:
 * - Ticks 1-6: 260 ms
 * - Ticks 7-15: 160 ms
 * - Ticks 16-30: 90 ms
 * - Ticks 31+: 50 ms
 */
class HoldRepeatTicker(
    val tickCount: Ref.IntRef,
    val handler: Handler,
    val prefs: SharedPreferences,
    val settingKey: String,
    val stepAmount: Long,
    val lowerBound: Long,
    val upperBound: Long,
    val defaultValue: Long,
    val activity: MainActivity,
    val stepButton: TextView,
    val unitLabel: String,
    val valueLabel: TextView,
) : Runnable {
    override fun run() {
        // The counter is raised before the step, so the first run passes a count of 1 to
        // applyHoldStep and to the delay choice.
        tickCount.element++
        PlannerFragment.applyHoldStep(prefs, settingKey, stepAmount, tickCount, lowerBound, upperBound, defaultValue, activity, stepButton, unitLabel, valueLabel)
        val delay = when {
            tickCount.element <= 6  -> 260L
            tickCount.element <= 15 -> 160L
            tickCount.element <= 30 -> 90L
            else                    -> 50L
        }
        handler.postDelayed(this, delay)
    }
}
