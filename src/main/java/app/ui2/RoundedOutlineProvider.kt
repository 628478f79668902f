/*
 * Outline provider giving a view a rounded-rectangle outline that spans its whole width and height
 * with cornerRadius; both shapeKind branches set the same rectangle.
 */
package app.ui2

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineProvider(
    private val shapeKind: Int,
    private val cornerRadius: Float
) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        when (shapeKind) {
            0 -> {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
            else -> {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
    }
}
