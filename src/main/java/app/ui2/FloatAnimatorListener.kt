/*
 * Feeds each animation frame's float into an AnimatedRingView as either pulse scale or ring alpha,
 * chosen by mode, then invalidates so the view redraws.
 */
package app.ui2

import android.animation.ValueAnimator

class FloatAnimatorListener(
    private val target: AnimatedRingView,
    private val mode: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // Mode 0 drives the pulse scale, any other mode the ring alpha
        when (mode) {
            0 -> {
                // The cast requires an animator built with float values; any other value type
                // throws here.
                target.pulseScale = animator.animatedValue as Float
                target.invalidate()
            }
            else -> {
                target.ringAlpha = animator.animatedValue as Float
                target.invalidate()
            }
        }
    }
}
