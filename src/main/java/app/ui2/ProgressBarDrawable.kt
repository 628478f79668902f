/*
 * Draws a horizontal pill-shaped progress bar: a full-width rounded track, then a rounded fill
 * from the left edge covering fillFraction of the width.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class ProgressBarDrawable(
    private val fillFraction: Float
) : Drawable() {
    private val trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(-1710101)
        setStyle(Paint.Style.FILL)
    }

    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(-15656921)
        setStyle(Paint.Style.FILL)
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        // The corner radius is half the height, so the ends are semicircles. With bounds of 200 by
        // 20 and a fraction of 0.25, the fill spans 50 px from the left.
        val radius = bounds.height() / 2.0f
        canvas.drawRoundRect(RectF(bounds), radius, radius, this.trackPaint)
        val fillWidth = bounds.width() * this.fillFraction
        // A zero or negative fill width skips the fill entirely.
        if (fillWidth > 0.0f) {
            val fillRight = bounds.left + fillWidth
            val fillRect = RectF(bounds.left.toFloat(), bounds.top.toFloat(), fillRight, bounds.bottom.toFloat())
            canvas.drawRoundRect(fillRect, radius, radius, this.fillPaint)
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
