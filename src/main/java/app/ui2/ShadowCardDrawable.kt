/*
 * Draws a rounded card in four passes on each draw call. First a translucent black round rect
 * offset down by the elevation, then a gradient fill raised above it, then two thin strokes inset
 * from the fill. The pressed flag moves the fill down and narrows the shadow band under it.
 * Setting pressed triggers no redraw by itself. Alpha is kept in a field and scaled into every
 * pass, and blendColors mixes the base color towards white and black for the gradient ends.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Layered 3-D effect: soft drop shadow + vertical gradient fill + light border
 * + dark inner border. When pressed, the fill sinks towards the shadow.
 */
class ShadowCardDrawable(
    val color:     Int,
    val radius:    Float,
    val dark:      Boolean,
    val elevation: Float
) : Drawable() {

    /**
     * The drawable's own alpha, 0 to 255, kept separately because each paint's alpha is recomputed
     * from it during draw.
     */
    private var alpha = 255
    val fillPaint   = Paint(Paint.ANTI_ALIAS_FLAG)
    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var pressed = false

    val lightStrokePaint: Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Both stroke paints get their color, including alpha, anew in every draw call.
            strokeWidth = 1.8f
        }

    val darkStrokePaint: Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.8f
        }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Nothing is drawn when the bounds are empty or inverted.
        if (b.width() <= 0 || b.height() <= 0) return

        // Caps the corner radius at half the shorter side; for example, a 100 by 40 card with
        // radius 30 is drawn with radius 20.
        val maxRadius = minOf(b.width().toFloat(), b.height().toFloat()) / 2f
        val safeRadius = minOf(radius, maxRadius)

        // With elevation 10 and not pressed, the fill spans top to bottom-10 over a shadow
        // reaching the bottom, leaving a 10 px band. When pressed, pressDepth is 4 and
        // shadowOffset is 2, so the fill spans top+4 to bottom-6 and the band shrinks to 6.
        val pressDepth = if (pressed) elevation * 0.4f else 0f
        val shadowOffset = if (pressed) elevation * 0.2f else elevation

        // The shadow is 2 px narrower on each side and always reaches the bottom edge, so it shows
        // as a band below the fill.
        val rect = RectF(
            b.left.toFloat() + 2f,
            b.top.toFloat() + shadowOffset,
            b.right.toFloat() - 2f,
            b.bottom.toFloat()
        )

        // Drop shadow
        val shadowAlpha = (if (dark) 70 else 30) * alpha / 255
        // The shadow alpha is scaled by the drawable alpha in integer math; for example, dark at
        // alpha 128 gives 70*128/255 = 35.
        shadowPaint.color = Color.argb(shadowAlpha, 0, 0, 0)
        canvas.drawRoundRect(rect, safeRadius, safeRadius, shadowPaint)

        val fillRect = RectF(
            b.left.toFloat(),
            b.top.toFloat() + pressDepth,
            b.right.toFloat(),
            b.bottom.toFloat() - (elevation - pressDepth)
        )

        // Top lighter
        val topColor = blendColors(color, Color.WHITE, if (pressed) 0.08f else 0.22f)

        // Bottom darker
        val bottomColor = blendColors(color, Color.BLACK, if (pressed) 0.2f else 0.12f)

        // The gradient is rebuilt on every draw because the fill rect depends on the bounds and on
        // pressed.
        val gradient = LinearGradient(
            fillRect.left, fillRect.top, fillRect.left, fillRect.bottom,
            intArrayOf(topColor, color, bottomColor),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        fillPaint.shader = gradient
        // The paint alpha applies over the shader colors, which are fully opaque because
        // blendColors returns Color.rgb values.
        fillPaint.alpha = alpha
        canvas.drawRoundRect(fillRect, safeRadius, safeRadius, fillPaint)

        // Light border
        val lightAlpha = (if (dark) 40 else 25) * alpha / 255
        lightStrokePaint.color = Color.argb(lightAlpha, 255, 255, 255)
        // The light stroke is inset 1 px and the dark one 1.5 px, so the dark line sits just
        // inside the light one with the same corner radius.
        val lightRect = RectF(fillRect).apply { inset(1f, 1f) }
        canvas.drawRoundRect(lightRect, safeRadius, safeRadius, lightStrokePaint)

        // Dark inner border
        val darkEdgeAlpha = (if (dark) 50 else 20) * alpha / 255
        darkStrokePaint.color = Color.argb(darkEdgeAlpha, 0, 0, 0)
        val darkRect = RectF(fillRect).apply { inset(1.5f, 1.5f) }
        canvas.drawRoundRect(darkRect, safeRadius, safeRadius, darkStrokePaint)
    }

    override fun setAlpha(alpha: Int) {
        // The value is clamped to 0..255. Only the fill paint is updated here; the other paints
        // pick up the value on the next draw.
        this.alpha = alpha.coerceIn(0, 255)
        fillPaint.alpha = this.alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = alpha

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // The filter reaches only the fill paint; the shadow and strokes are drawn without it.
        fillPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    companion object {
        /**
         * Mixes each RGB channel linearly, dropping alpha: ratio 0 gives color1's RGB and ratio 1
         * gives color2's. For example, red 200 blended with white at 0.22 gives 200 + 55*0.22 =
         * 212.1, truncated to 212.
         */
        fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
            val r1 = Color.red(color1)
            val r2 = Color.red(color2)
            val g1 = Color.green(color1)
            val g2 = Color.green(color2)
            val b1 = Color.blue(color1)
            val b2 = Color.blue(color2)

            val r = (r1 + (r2 - r1) * ratio).toInt()
            val g = (g1 + (g2 - g1) * ratio).toInt()
            val b = (b1 + (b2 - b1) * ratio).toInt()

            return Color.rgb(
                r.coerceIn(0, 255),
                g.coerceIn(0, 255),
                b.coerceIn(0, 255)
            )
        }
    }
}
