/*
 * Draws a horizontal pill-shaped progress bar: a light grey track over its bounds, a dark fill
 * whose width follows progress, and an optional thin vertical marker. Paints are built once at
 * construction; blackFill picks the fill colour, and the marker stroke is 1.5 dp, scaled by screen
 * density.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class ProgressDrawable(
    blackFill: Boolean,
    planner: PlannerFragment,
    val progress: Float,
    val marker: Float
) : Drawable() {

    val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE5E7EB.toInt()
        style = Paint.Style.FILL
    }
    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (blackFill) 0xFF000000.toInt() else 0xFF1F2937.toInt()
        style = Paint.Style.FILL
    }
    val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6B7280.toInt()
        style = Paint.Style.STROKE
        strokeWidth = (1.5f * planner.hostContext.resources.displayMetrics.density)
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Half the height makes both ends full semicircles.
        val pillRadius = bounds.height() / 2f

        // Track
        canvas.drawRoundRect(RectF(bounds), pillRadius, pillRadius, trackPaint)

        // Progress
        val fill = progress.coerceIn(0f, 1f) * bounds.width()
        // Example: progress 0.4 on 200 px wide bounds fills 80 px; negative progress clamps to 0
        // and nothing is drawn.
        if (fill > 0) {
            canvas.drawRoundRect(
                RectF(bounds.left.toFloat(), bounds.top.toFloat(), bounds.left + fill, bounds.bottom.toFloat()),
                pillRadius, pillRadius, progressPaint
            )
        }

        // Marker tick, drawn only when it is not too close to either end
        if (marker > 0.05f && marker < 0.98f) {
            val x = bounds.left + bounds.width() * marker
            canvas.drawLine(x, bounds.top.toFloat(), x, bounds.bottom.toFloat(), markerPaint)
        }
    }

    /**
     * Alpha and colour filters are ignored, so the bar draws with its fixed paint colours.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
