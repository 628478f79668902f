/*
 * Draws a burst of 45 confetti rectangles over a card's children. The constructor creates the
 * particles with random sizes, spins and colours. Once the view has a real size, onSizeChanged
 * gathers them near the top centre and starts a 2.2-second animator whose update listener receives
 * this view. On each frame, dispatchDraw paints every particle from its current fields. The
 * animator is cancelled on detach and whenever a new size restarts the burst.
 */
package app.ui2

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import com.dorberix.JAI.MainActivity
import effects.ConfettiUpdateListener
import kotlin.random.Random

class ConfettiView(
    useFixedPalette: Boolean,
    milestone: StreakMilestoneInfo,
    drawable: GradientDrawable,
    pxForDp: ScaleLambda,
    pxPerDp: Float,
    activity: MainActivity
) : LinearLayout(activity) {
    /**
     * Module-visible, so code outside this class can read and move the particles.
     */
    internal val particles = ArrayList<ConfettiParticle>()
    private var animator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * When useFixedPalette is true a fixed palette is used; otherwise the colors come from milestone.
     */
    private val colors: IntArray = if (useFixedPalette) {
        intArrayOf(-10496, -49023, -9732865, -15681151, -13058568, -680437)
    } else milestone.particles

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        background = drawable
        clipToOutline = true
        setPadding(
            (pxForDp(22) as Number).toInt(),
            (pxForDp(22) as Number).toInt(),
            (pxForDp(22) as Number).toInt(),
            (pxForDp(20) as Number).toInt()
        )
        // Colours come from Random.nextInt(colors.size), so an empty milestone palette throws
        // here; these dp offsets around the origin are replaced in onSizeChanged.
        repeat(45) {
            particles.add(
                ConfettiParticle(
                    x = (Random.nextFloat() - 0.5f) * 12f * pxPerDp,
                    y = -(Random.nextFloat() * 8f + 3f) * pxPerDp,
                    rotation = Random.nextFloat() * 360f,
                    rotationSpeed = (Random.nextFloat() - 0.5f) * 12f,
                    w = (Random.nextFloat() * 7f + 4f) * pxPerDp,
                    h = (Random.nextFloat() * 5f + 3f) * pxPerDp,
                    color = colors[Random.nextInt(colors.size)]
                )
            )
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        for (particle in particles) {
            if (particle.alpha <= 0.01f) continue
            paint.color = particle.color
            // Set after color, because assigning a color also replaces the paint's alpha; a
            // particle alpha of 0.5 gives 127.
            paint.alpha = (particle.alpha * 255).toInt()
            canvas.save()
            canvas.translate(particle.x, particle.y)
            canvas.rotate(particle.rotation)
            val halfWidth = particle.w / 2f
            val halfHeight = particle.h / 2f
            canvas.drawRect(-halfWidth, -halfHeight, halfWidth, halfHeight, paint)
            canvas.restore()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val startX = w / 2f
        val startY = h * 0.28f
        // Jitter is in raw pixels, not dp: for a 400×300 view the centre is (200, 84), x lands in
        // 182–218 and y in 75–93.
        particles.forEach { p ->
            p.x = startX + (Random.nextFloat() - 0.5f) * 36f
            p.y = startY + (Random.nextFloat() - 0.5f) * 18f
        }
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2200L
            addUpdateListener(ConfettiUpdateListener(this@ConfettiView, 3))
            start()
        }
    }
}
