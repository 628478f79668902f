package app.ui2

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import com.dorberix.JAI.MainActivity

/** App helpers grouped under one object. */
object AnimationUtils {
    /** Keeps a day in the streak (`streak_freeze_dates`) although nothing was studied. */
    @JvmStatic
    fun freezeDate(activity: MainActivity, date: String) {
        val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val frozen = HashSet(prefs.getStringSet("streak_freeze_dates", emptySet()) ?: emptySet()).apply { add(date) }
        prefs.edit().putStringSet("streak_freeze_dates", frozen).apply()
    }

    /** A picked start or end time: the minutes field takes the span from [start] to [end], [endLabel] the end time. */
    @JvmStatic
    fun updateDurationViews(end: Calendar, start: Calendar, endLabel: TextView, format: SimpleDateFormat, minutes: EditText) {
        minutes.setText(((end.timeInMillis - start.timeInMillis) / 60_000L).coerceAtLeast(0L).toString())
        endLabel.text = "\u23F0 End: ${format.format(end.time)}"
    }

    /** Keeps [name] as the profile's display name (`custom_display_name`). */
    fun saveProfileName(activity: MainActivity, name: String) {
        activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("custom_display_name", name).apply()
    }
}
