package app.helpers

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView

/** View helpers of the study-room list: each adder puts a built view in its row and returns the next, not yet added. */
object StudyRoomViews {
    fun createLinearLayout(context: Context, orientation: Int, gravity: Int): LinearLayout =
        LinearLayout(context).apply { this.orientation = orientation; this.gravity = gravity }

    /** Adds [view] to [parent] and returns a new text view. */
    fun addTextRow(parent: LinearLayout, view: TextView, context: Context): TextView {
        parent.addView(view)
        return TextView(context)
    }

    /** Adds [view] to [parent] and returns a new text view of [text] at [sizeSp]. */
    fun addButton(parent: LinearLayout, view: TextView, context: Context, text: String, sizeSp: Float): TextView {
        parent.addView(view)
        return TextView(context).apply { this.text = text; textSize = sizeSp }
    }

    /** Colours [label] with [color], adds [view] to [row] and returns a new text view for the badge. */
    fun addBadge(label: TextView, color: Int, row: LinearLayout, view: TextView, context: Context): TextView {
        label.setTextColor(color)
        row.addView(view)
        return TextView(context)
    }

    /** Rounds [background] by [radiusPx], fills it with [color] and sets [drawable] on [view]. */
    fun applyButtonStyle(background: GradientDrawable, radiusPx: Int, color: Int, view: TextView, drawable: GradientDrawable) {
        background.cornerRadius = radiusPx.toFloat()
        background.setColor(color)
        view.background = drawable
    }
}
