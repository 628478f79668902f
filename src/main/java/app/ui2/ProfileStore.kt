package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** This user's profile as the profile dialogs show it: target exam (field of study) and bio, from StudyTimerPrefs. */
object ProfileStore {
    class StoredProfile(val targetExam: String, val bio: String)

    fun avatarUrl(context: Context): String = loadUserProfile(context).avatarUrl ?: ""

    fun loadProfile(context: Context): StoredProfile {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        return StoredProfile(prefs.getString("profile_field_of_study", "") ?: "", prefs.getString("profile_bio", "") ?: "")
    }
}

/** The avatar picked in Settings, kept as a file of the app. */
object AvatarStore {
    fun hasLocalAvatar(context: Context): Boolean = File(context.filesDir, SettingsScreen.AVATAR_FILE).exists()

    /** The avatar scaled to [sizePx] square, or null when it can't be read. */
    fun loadAvatar(context: Context, sizePx: Int): Bitmap? =
        BitmapFactory.decodeFile(File(context.filesDir, SettingsScreen.AVATAR_FILE).path)?.let { Bitmap.createScaledBitmap(it, sizePx, sizePx, true) }
}
