package app.ui2

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity

/** Small view builders of the settings dialogs. */
object UiKit {
    object FormatUtils {
        /** [millis] as a clock time in the device's 12 or 24 hour format. */
        fun formatTime(context: Context, millis: Long): String = android.text.format.DateFormat.getTimeFormat(context).format(java.util.Date(millis))

        fun linearLayout(orientation: Int, activity: MainActivity): LinearLayout =
            LinearLayout(activity).apply { this.orientation = orientation }

        fun rowLayout(activity: MainActivity, orientation: Int, gravity: Int): LinearLayout =
            LinearLayout(activity).apply { this.orientation = orientation; this.gravity = gravity }

        /** Sets [family] in [style] on [textView] and hands back the palette for its colours. */
        fun applyFont(family: String, style: Int, textView: TextView, activity: MainActivity): ThemeCoordinator {
            textView.typeface = Typeface.create(family, style)
            return activity.themeCoordinator
        }
    }
}
