/*
 * Animator update listener with two modes: mode 0 passes each frame to
 * MainActivity.onTextAnimatorUpdate with the target TextView, and any other mode moves every
 * particle of a ParticleView and redraws it.
 */
package app.ui2

import android.animation.ValueAnimator
import android.view.View
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import kotlin.random.Random

internal class ViewAnimatorListener(
    private val mode: Int,
    private val target: View,
    private val data: Any,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {

            0 -> MainActivity.onTextAnimatorUpdate(
                target as TextView,
                data as MainActivity,
                animation
            )

            else -> {
                // These casts throw ClassCastException if target or data is not the type this mode
                // expects.
                val particleView = target as ParticleView
                val scale = data as ScaleLambda
                val progress = animation.animatedFraction
                particleView.particles.forEach {
                    // Each particle moves by its X and Y steps, and the X step then wanders
                    // randomly by up to half of scale(0.3).
                    it.offsetX += it.stepX
                    it.offsetY += it.stepY
                    it.stepX += (Random.nextFloat() - 0.5f) * (scale(
                        0.3f
                    ) as Number).toFloat()
                    // Scale shrinks linearly with the animated fraction: 1 at the start, 0.525
                    // halfway and 0.05 at the end, and coerceIn keeps it between 0 and 1.
                    it.scale = (1f - progress * 0.95f).coerceIn(0f, 1f)
                }
                // The redraw request runs once after all particles have moved, not once per
                // particle.
                particleView.invalidate()
            }
        }
    }
}
