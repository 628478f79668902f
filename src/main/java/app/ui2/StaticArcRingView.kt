/*
 * Draws a fixed accent ring: a faint full circle under a rounded arc that always spans 220
 * degrees.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.dorberix.JAI.MainActivity

class StaticArcRingView(val activity: MainActivity) : View(activity) {
	val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = activity.dp(4).toFloat()
		strokeCap = Paint.Cap.ROUND
	}
	val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = activity.dp(4).toFloat()
	}
	val arcBounds = RectF()

	public override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val inset = activity.dp(3).toFloat()
		// Half of the centred 4dp stroke, 2dp, reaches outward, so the 3dp inset keeps the ring
		// inside the view with 1dp to spare.
		arcBounds.set(inset, inset, width - inset, height - inset)
		backgroundPaint.color = activity.tintedColor(activity.themeCoordinator.accentColor, 50)
		canvas.drawArc(arcBounds, 0f, 360f, false, backgroundPaint)
		progressPaint.color = activity.themeCoordinator.accentColor
		// Starting at -90 puts the arc's start at the top, and 220 degrees is about 61% of the
		// circle.
		canvas.drawArc(arcBounds, -90f, 220f, false, progressPaint)
	}
}
