package effects

import android.animation.ValueAnimator
import app.ui2.ConfettiView

/** Kind 3: one frame of a [ConfettiView] burst; particles fly, fall, spin and fade out over the last half. */
class ConfettiUpdateListener(private val target: Any, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The cast throws if the target is not a ConfettiView.
        val view = target as ConfettiView
        val fraction = animation.animatedFraction
        for (particle in view.particles) {
            // Gravity is counted per frame, not per unit of time: vertical speed grows by 0.35 on
            // each update, so paths arc downward.
            particle.vy += 0.35f
            particle.x += particle.vx
            particle.y += particle.vy
            particle.rotation += particle.rotationSpeed
            // Full opacity for the first half, then a straight fade: fraction 0.75 gives alpha
            // 0.5, and 1.0 gives 0.
            particle.alpha = if (fraction < 0.5f) 1f else (1f - fraction) * 2f
        }
        view.invalidate()
    }
}
