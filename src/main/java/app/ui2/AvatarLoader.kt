package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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

    /** The image at [path] (absolute, or under files/), decoded at about [sizePx] square; null when there is none. */
    fun loadBitmap(sizePx: Int, context: Context, path: String): Bitmap? {
        // A relative path is resolved under the app's files directory.
        val file = File(path).takeIf { it.isAbsolute } ?: File(context.filesDir, path)
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the width and height without loading any pixels.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // The sample doubles while halving still leaves both sides at least [sizePx]: 4000×3000 at
        // 500 gives sample 4, so the image decodes at 1000×750.
        while (bounds.outWidth / (sample * 2) >= sizePx && bounds.outHeight / (sample * 2) >= sizePx) sample *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Downloads the photo at [url] to files/account_photo.jpg, whose path goes to `profile_avatar_url`. */
    suspend fun load(context: Context, url: String) = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "account_photo.jpg")
        // Overwrites any earlier photo; if the download throws, the preference below is not
        // written.
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // The key holds the local file's path, not [url].
        context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("profile_avatar_url", file.absolutePath).apply()
    }
}
