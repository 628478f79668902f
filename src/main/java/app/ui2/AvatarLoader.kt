package app.ui2

import android.content.Context
import android.graphics.Color
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account photo (downloaded once after sign-in and kept in the app's files) and avatar colours. */
object AvatarLoader {
    private val palette = listOf("#3B82F6", "#10B981", "#F59E0B", "#EF4444", "#8B5CF6", "#EC4899", "#14B8A6", "#F97316")

    /** A colour picked by [name], the same for the same name. */
    fun getAvatarColor(name: String): Int = Color.parseColor(palette[Math.floorMod(name.hashCode(), palette.size)])

    /** Downloads the photo at [url] to files/account_photo.jpg, whose path goes to `profile_avatar_url`. */
    suspend fun load(context: Context, url: String) = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "account_photo.jpg")
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        context.getSharedPreferences("StudyTimerPrefs", 0).edit().putString("profile_avatar_url", file.absolutePath).apply()
    }
}
