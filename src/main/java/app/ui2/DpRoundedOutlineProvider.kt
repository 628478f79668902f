/*
 * Shapes the view's outline as its full bounds with 10 dp corners. The dp value comes from the
 * activity, and the size is taken from the view's current width and height on each request.
 */
package app.ui2

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class DpRoundedOutlineProvider(private val host: PlannerFragment, private val mode: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        when (mode) {
            0 -> outline.setRoundRect(0, 0, view.width, view.height, host.activity.dp(10).toFloat())
            else -> outline.setRoundRect(0, 0, view.width, view.height, host.activity.dp(10).toFloat())
        }
    }
}
