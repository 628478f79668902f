package app.ui2

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.dorberix.JAI.MainActivity

/** The focus panel's ring, as FloatAnimatorListener names it. */
typealias AnimatedRingView = ProgressRingView

/**
 * A ring filled clockwise from 12 o'clock by [progress] (0 to 1) in the accent colour, drawn
 * [pulseScale] times its size and with [ringAlpha] opacity (both animated by FloatAnimatorListener).
 */
class ProgressRingView(val activity: MainActivity, strokeDp: Int) : View(activity) {
    var progress = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }
    var pulseScale = 1f
    var ringAlpha = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = activity.dp(strokeDp).toFloat()
        strokeCap = Paint.Cap.ROUND
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.scale(pulseScale, pulseScale, width / 2f, height / 2f)
        paint.color = activity.tintedColor(activity.themeCoordinator.accentColor, 50)
        paint.alpha = (paint.alpha * ringAlpha).toInt()
        canvas.drawArc(bounds, 0f, 360f, false, paint)
        paint.color = activity.themeCoordinator.accentColor
        paint.alpha = (paint.alpha * ringAlpha).toInt()
        canvas.drawArc(bounds, -90f, 360f * progress, false, paint)
    }
}
