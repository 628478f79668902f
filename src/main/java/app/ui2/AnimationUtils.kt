package app.ui2

import android.content.Context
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

    /** Keeps [name] as the profile's display name (`custom_display_name`). */
    fun saveProfileName(activity: MainActivity, name: String) {
        activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("custom_display_name", name).apply()
    }
}
