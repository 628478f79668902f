package views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity

/** View and text helpers shared by the app's hand-built dialogs. */
object DialogViews {
    /** A dialog with the window [feature] requested (1: no title). */
    fun createDialog(feature: Int, context: MainActivity): Dialog = Dialog(context).apply { requestWindowFeature(feature) }

    fun createVerticalLayout(orientation: Int, context: MainActivity): LinearLayout =
        LinearLayout(context).apply { this.orientation = orientation }

    /** Adds [title] to [root] and returns a new text of [text] at [sizeSp], not yet added. */
    fun addDescription(root: LinearLayout, title: TextView, context: MainActivity, text: String, sizeSp: Float): TextView {
        // The title is added first, so it sits above whatever the caller adds next.
        root.addView(title)
        return TextView(context).apply {
            this.text = text
            textSize = sizeSp
        }
    }

    /** Rounds [background] by [radiusPx], fills it with [color] and sets it on [view]. */
    fun applyButtonStyle(background: GradientDrawable, radiusPx: Int, color: Int, view: TextView, drawable: GradientDrawable) {
        // [drawable], not [background], is set on the view; pass the same object for the rounding
        // and colour to show.
        background.cornerRadius = radiusPx.toFloat()
        background.setColor(color)
        view.background = drawable
    }

    fun createLabel(context: Context, text: String): TextView = TextView(context).apply { this.text = text }

    /** Adds [title] to [root] and returns a new text of [text], not yet added. */
    fun addAndNewTextView(root: LinearLayout, title: TextView, context: MainActivity, text: String): TextView {
        root.addView(title)
        return TextView(context).apply { this.text = text }
    }

    /** A dialog of the given style; style 1 has no title bar. */
    fun newDialog(style: Int, context: MainActivity): Dialog = Dialog(context).apply { if (style == 1) requestWindowFeature(Window.FEATURE_NO_TITLE) }

    /** Gives [previous] its layout params [params] and returns a new layout of [orientation] and [gravity]. */
    fun applyParamsThenNewLinearLayout(previous: LinearLayout, params: LinearLayout.LayoutParams, context: MainActivity, orientation: Int, gravity: Int): LinearLayout {
        // The params go on [previous], never on the layout this returns.
        previous.layoutParams = params
        return LinearLayout(context).apply { this.orientation = orientation; this.gravity = gravity }
    }

    fun setWeightedParams(width: Int, height: Int, weight: Float, view: View) {
        // A width or height of 0 with a weight shares the parent's leftover space in proportion to
        // the weights.
        view.layoutParams = LinearLayout.LayoutParams(width, height, weight)
    }

    fun styleTitle(view: TextView, color: Int, sizeSp: Float, family: String, style: Int) {
        view.setTextColor(color)
        view.textSize = sizeSp
        view.typeface = Typeface.create(family, style)
    }

    /** Adds [title] to [card] and returns a new body text view below it (not yet added). */
    fun addRow(card: LinearLayout, title: TextView, activity: MainActivity): TextView {
        // The title is added now; the returned view is up to the caller to add.
        card.addView(title)
        return TextView(activity)
    }

    fun styleBody(view: TextView, color: Int, alpha: Float, sizeSp: Float) {
        view.setTextColor(color)
        // alpha fades the whole view, from 0 (hidden) to 1 (opaque).
        view.alpha = alpha
        view.textSize = sizeSp
    }

    /** Style 0: a see-through window, so the card's rounded background shows. */
    fun applyWindowStyle(style: Int, window: Window) {
        // Other styles keep the theme's window background.
        if (style == 0) window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
