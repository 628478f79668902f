package app.ui2

import com.dorberix.JAI.MainActivity

/** App helpers grouped under one object. */
object AnimationUtils {
    /** Keeps [name] as the profile's display name (`custom_display_name`). */
    fun saveProfileName(activity: MainActivity, name: String) {
        activity.getSharedPreferences("StudyTimerPrefs", 0).edit().putString("custom_display_name", name).apply()
    }
}
