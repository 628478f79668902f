/*
 * Runnable that sizes a bar's fill view to fraction of the bar's width; a result of 0 px changes
 * nothing.
 */
package app.ui2

import android.view.View
import android.widget.FrameLayout

class BarFillWidthUpdater(
    private val barView: FrameLayout,
    private val fraction: Float,
    private val fillView: View,
    private val owner: PlannerFragment
) : Runnable {
    override fun run() {
        val fillW = (barView.width * fraction).toInt()
        if (fillW > 0) {
            val lp = fillView.layoutParams as FrameLayout.LayoutParams
            // Keep a small visible minimum width for non-empty bars
            val minW = owner.activity.dp(6)
            // E.g. 300 px at 0.01 gives 3 px, raised to dp(6).
            lp.width = if (fillW < minW) minW else fillW
            fillView.layoutParams = lp
        }
    }
}
