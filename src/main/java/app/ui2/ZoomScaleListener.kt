/*
 * Applies pinch-zoom steps to an ImageTarget, keeping its cumulative scale between minScale and
 * maxScale.
 */
package app.ui2

import android.view.ScaleGestureDetector

class ZoomScaleListener(
    private val target: ImageTarget
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val factor = detector.scaleFactor
        val newScale = target.scale * factor
        // An out-of-range step is dropped whole: at scale 3.9 with maxScale 4, a factor of 1.05
        // gives 4.095, so nothing changes.
        if (newScale <= target.maxScale && target.minScale <= newScale) {
            target.scale = newScale
            target.transformMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            target.constrainMatrix()
            target.invalidate()
        }
        return true
    }
}
