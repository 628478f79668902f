package views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity

/** View and text helpers shared by the app's hand-built dialogs. */
object FormatUtils {
    /** A dialog with the window [feature] requested (1: no title). */
    fun createDialog(feature: Int, context: MainActivity): Dialog = Dialog(context).apply { requestWindowFeature(feature) }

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

    fun createLabel(context: Context, text: String): TextView = TextView(context).apply { this.text = text }

    fun styleTitle(view: TextView, color: Int, sizeSp: Float, family: String, style: Int) {
        view.setTextColor(color)
        view.textSize = sizeSp
        view.typeface = Typeface.create(family, style)
    }

    /** Adds [title] to [card] and returns a new body text view below it (not yet added). */
    fun addRow(card: LinearLayout, title: TextView, activity: MainActivity): TextView {
        card.addView(title)
        return TextView(activity)
    }

    fun styleBody(view: TextView, color: Int, alpha: Float, sizeSp: Float) {
        view.setTextColor(color)
        view.alpha = alpha
        view.textSize = sizeSp
    }

    /** Style 0: a see-through window, so the card's rounded background shows. */
    fun applyWindowStyle(style: Int, window: Window) {
        if (style == 0) window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
