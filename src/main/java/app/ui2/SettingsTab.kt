package app.ui2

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

        /** A time of an edited interval changed: the range and its save button are redrawn ([DashboardController.refreshTimeRange]). */
        fun updateDurationViews(start: Calendar, end: Calendar, endButton: TextView, durationButton: Button, notifyOptions: ArrayList<Any>) =
            DashboardController.refreshTimeRange(start, end, endButton, durationButton, notifyOptions)
    }
}
