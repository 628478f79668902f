/*
 * Shows a drawable through a matrix. onSizeChanged fits it whole and centred at scale 1, touches
 * go to the pinch detector, and constrainMatrix pulls the zoomed picture back over the view.
 * ZoomScaleListener shares transformMatrix and scale.
 */
package app.ui2

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/** A picture that fits the view and zooms by pinching (ZoomScaleListener), between [minScale] and [maxScale]. */
open class ImageTarget(context: Context) : ImageView(context) {
    val transformMatrix = Matrix()
    var scale = 1f
    val minScale = 1f
    val maxScale = 4f
    private val zoom = ScaleGestureDetector(context, ZoomScaleListener(this))

    /**
     * MATRIX is required for imageMatrix to take effect.
     */
    init { scaleType = ScaleType.MATRIX }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val picture = drawable ?: return
        // A new size discards any zoom.
        scale = 1f
        transformMatrix.setRectToRect(RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat()),
            RectF(0f, 0f, w.toFloat(), h.toFloat()), Matrix.ScaleToFit.CENTER)
        imageMatrix = transformMatrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = zoom.onTouchEvent(event)

    /** Keeps the zoomed picture over the view: centred where smaller, without gaps at the edges where larger. */
    fun constrainMatrix() {
        val picture = drawable ?: return
        val bounds = RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat())
        transformMatrix.mapRect(bounds)
        fun shift(start: Float, end: Float, size: Int) = when {
            // A 600 px wide picture starting at 100 in a 1000 px view moves by (1000 − 600) / 2 −
            // 100 = 100, so it starts at 200.
            end - start <= size -> (size - (end - start)) / 2 - start
            start > 0 -> -start
            // A larger picture ending at 700 in a 1000 px view moves right by 300 to close the
            // gap.
            end < size -> size - end
            else -> 0f
        }
        transformMatrix.postTranslate(shift(bounds.left, bounds.right, width), shift(bounds.top, bounds.bottom, height))
        imageMatrix = transformMatrix
    }
}
