/*
 * Scrolls the view horizontally to the offset the heatmap computes for the view's current width.
 * Both index branches act the same.
 */
package app.ui2

import android.widget.HorizontalScrollView

internal class HeatmapScrollRunnable(
    private val scroll: HorizontalScrollView,
    private val heatmap: HeatmapView,
    private val index: Int
) : Runnable {
    override fun run() {
        when (index) {
            0 -> scroll.scrollTo(heatmap.scrollOffsetFor(scroll.width), 0)
            else -> scroll.scrollTo(heatmap.scrollOffsetFor(scroll.width), 0)
        }
    }
}
