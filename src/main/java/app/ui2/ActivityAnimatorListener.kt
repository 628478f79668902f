/*
 * Relays value-animator frames to the activity: mode 0 hands each frame to
 * MainActivity.onMainAnimatorUpdate, and any other mode sets mainBtn's vertical scale to the
 * animated value.
 */
package app.ui2

import android.animation.ValueAnimator
import com.dorberix.JAI.MainActivity

internal class ActivityAnimatorListener(
    private val mode: Int,
    private val activity: MainActivity,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> MainActivity.onMainAnimatorUpdate(
                activity,
                animation
            )
            else -> activity.mainBtn.scaleY = animation.animatedValue as Float
        }
    }
}
