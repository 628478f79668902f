package app.ui2

import android.content.Context
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account photo: downloaded once after sign-in and kept in the app's files. */
object AvatarLoader {
    /** Downloads the photo at [url] to files/account_photo.jpg, whose path goes to `profile_avatar_url`. */
    suspend fun load(context: Context, url: String) = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "account_photo.jpg")
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        context.getSharedPreferences("StudyTimerPrefs", 0).edit().putString("profile_avatar_url", file.absolutePath).apply()
    }
}
