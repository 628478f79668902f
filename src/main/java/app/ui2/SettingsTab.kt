package app.ui2

import android.widget.Button
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import java.util.ArrayList
import java.util.Calendar

/** A page of the settings panel, built for [activity]. */
class SettingsTab(val activity: MainActivity) {
    companion object {
        /** The settings scroll position to restore once after a rebuild (kept as [DashboardController.savedSettingsScrollY]). */
        var pendingScroll: Int?
            get() = DashboardController.savedSettingsScrollY
            set(value) { DashboardController.savedSettingsScrollY = value }

        /** A picked start and end time: an end at or before the start moves to the next day; the length shows on [durationLabel]. */
        fun updateDurationViews(start: Calendar, end: Calendar, endLabel: TextView, durationLabel: Button, notifyOptions: ArrayList<Any>) {
            while (!end.after(start)) end.add(Calendar.DAY_OF_YEAR, 1)
            val minutes = (end.timeInMillis - start.timeInMillis) / 60_000L
            durationLabel.text = "Duration: ${minutes / 60}h ${minutes % 60}m"
        }
    }
}
