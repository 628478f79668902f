package app.ui2

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity

/** Small view builders of the settings dialogs. */
object UiKit {
    object FormatUtils {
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
