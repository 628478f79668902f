/*
 * Static helpers, callable from Java, that format today's date and create or style a TextView.
 */
package util

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

/** Small view and date helpers shared by the screens. */
object FormatUtils {
    @JvmStatic
    fun formatToday(format: SimpleDateFormat): String = format.format(Date())

    @JvmStatic
    fun createTextView(context: Context, text: String): TextView = TextView(context).apply { this.text = text }

    @JvmStatic
    fun styleText(view: TextView, color: Int, size: Float, family: String, style: Int) {
        view.setTextColor(color)
        view.textSize = size
        // Typeface.create picks the family by name with the given style constant, such as
        // Typeface.BOLD.
        view.typeface = Typeface.create(family, style)
    }
}
