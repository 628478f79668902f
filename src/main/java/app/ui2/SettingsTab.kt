package app.ui2

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import java.util.Calendar

/** A page of the settings panel, built for [activity]. */
class SettingsTab(val activity: MainActivity) {
    companion object {
        /** The settings scroll position to restore once after a rebuild (kept as [DashboardController.savedSettingsScrollY]). */
        var pendingScroll: Int?
            get() = DashboardController.savedSettingsScrollY
            set(value) { DashboardController.savedSettingsScrollY = value }

        /** A scheduled item's times changed: the duration button shows the span; the notify options apply only to a positive one. */
        fun updateDurationViews(start: Calendar, end: Calendar, endButton: TextView, durationButton: Button, notifyOptions: ArrayList<Any>) {
            val minutes = (end.timeInMillis - start.timeInMillis) / 60_000L
            durationButton.text = if (minutes > 0) "Duration: ${minutes / 60}h ${minutes % 60}m" else "End must be after start"
            notifyOptions.forEach { (it as? View)?.isEnabled = minutes > 0 }
        }
    }
}
