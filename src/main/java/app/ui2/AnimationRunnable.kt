/*
 * Runs one TextView animation chosen by kind. Kind 0 resets scale and rotation. Kind 1 grows the
 * view, then chains kind 2 to shrink it back. Any other value hides the view.
 */
package app.ui2

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

class AnimationRunnable(
    private val view: TextView,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> view.animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(240).start()
            1 -> view.animate().scaleX(1.15f).scaleY(1.15f).setDuration(1200).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction(AnimationRunnable(view, 2)).start()
            2 -> view.animate().scaleX(1f).scaleY(1f).setDuration(1200).setInterpolator(AccelerateDecelerateInterpolator()).start()
            else -> view.visibility = View.GONE
        }
    }
}
