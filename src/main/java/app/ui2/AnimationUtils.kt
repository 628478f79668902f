package app.ui2

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar

/** App helpers grouped under one object. */
object AnimationUtils {
    /** Keeps a day in the streak (`streak_freeze_dates`) although nothing was studied. */
    @JvmStatic
    fun freezeDate(activity: MainActivity, date: String) {
        val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val frozen = HashSet(prefs.getStringSet("streak_freeze_dates", emptySet()) ?: emptySet()).apply { add(date) }
        prefs.edit().putStringSet("streak_freeze_dates", frozen).apply()
    }

    /** Keeps [name] as the profile's display name (`custom_display_name`). */
    fun saveProfileName(activity: MainActivity, name: String) {
        activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("custom_display_name", name).apply()
    }

    /**
     * A clock-picked range: an end at or before the start moves to the next day, one more than a
     * day after it comes back a day; the end label and the minutes field show the result.
     */
    @JvmStatic
    fun updateDurationViews(end: Calendar, start: Calendar, endLabel: TextView, format: SimpleDateFormat, minutesInput: EditText) {
        while (!end.after(start)) end.add(Calendar.DAY_OF_YEAR, 1)
        while (end.timeInMillis - start.timeInMillis > 86_400_000L) end.add(Calendar.DAY_OF_YEAR, -1)
        endLabel.text = "🏁 End: ${format.format(end.time)} ▾"
        minutesInput.setText(((end.timeInMillis - start.timeInMillis) / 60_000L).toString())
    }
}
