/*
 * Runs one dimming pulse. Stage 0 eases alpha down to 0.85 over one second, then chains stage 1,
 * which returns the view to full opacity and schedules nothing further.
 */
package app.ui2

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout

/** Self-chaining fade-out / fade-in pulse animation. */
class FadePulseRunnable(
    private val view: LinearLayout,
    private val stage: Int,
) : Runnable {
    override fun run() {
        when (stage) {
            0 -> view.animate().alpha(0.85f).setDuration(1000).setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction(FadePulseRunnable(view, 1)).start()
            else -> view.animate().alpha(1f).setDuration(1000).start()
        }
    }
}
