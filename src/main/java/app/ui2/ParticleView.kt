package app.ui2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** A burst of dots from the centre: each [AnimState] drawn at its offset, radius × scale; ViewAnimatorListener moves them. */
class ParticleView(context: Context, val particles: List<AnimState>, private val colors: IntArray) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        particles.forEachIndexed { i, p ->
            paint.color = colors[i % colors.size]
            // Offsets are measured from the view's centre.
            canvas.drawCircle(width / 2f + p.offsetX, height / 2f + p.offsetY, p.radius * p.scale, paint)
        }
    }
}
