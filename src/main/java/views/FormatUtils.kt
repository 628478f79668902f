package views

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity

/** View helpers of the dialogs: each one that takes a view adds it to the parent, then makes the next view. */
object FormatUtils {
    fun createVerticalLayout(orientation: Int, context: MainActivity): LinearLayout =
        LinearLayout(context).apply { this.orientation = orientation }

    /** Adds [title] to [root] and returns a new text of [text] at [sizeSp], not yet added. */
    fun addDescription(root: LinearLayout, title: TextView, context: MainActivity, text: String, sizeSp: Float): TextView {
        root.addView(title)
        return TextView(context).apply {
            this.text = text
            textSize = sizeSp
        }
    }

    /** Rounds [background] by [radiusPx], fills it with [color] and sets it on [view]. */
    fun applyButtonStyle(background: GradientDrawable, radiusPx: Int, color: Int, view: TextView, drawable: GradientDrawable) {
        background.cornerRadius = radiusPx.toFloat()
        background.setColor(color)
        view.background = drawable
    }
}
