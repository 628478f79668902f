/*
 * Keeps the app's wallpaper settings in the StudyTimerPrefs preferences and turns them into views
 * and bitmaps. The stored type picks the source: NONE, PRESET (an asset listed in presets.json or
 * the built-in list), STATIC (a user image in app storage) or a LIVE_ value (an animated view).
 * buildWallpaperLayer stacks the themed background, the wallpaper and a black dim overlay.
 * isLightBackground reads the same settings to estimate whether that result looks light. Decoded
 * full-size preset images and thumbnails are cached in this object between calls.
 */
package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.WallpaperPreset
import com.dorberix.JAI.safeFloat
import java.io.File
import org.json.JSONArray

internal object WallpaperManager {
    /**
     * Thumbnails by preset id. Entries are only added in this object, so repeat lookups reuse the
     * first successful decode.
     */
    private val thumbnailCache = LinkedHashMap<String, android.graphics.Bitmap>()

    // ===== WALLPAPER MANAGER =====
    val presets: List<WallpaperPreset> by lazy {
        // Built-in presets, built once on first access. They are used when presets.json is
        // missing, unreadable, malformed or empty.
        listOf(
            WallpaperPreset("cozy_cat", "Cozy Cat", "Lofi & Chill", "wallpapers/cozy_cat.webp", "wallpapers/thumbs/cozy_cat.webp", 0.40f),
            WallpaperPreset("dark_night", "Dark Night Sky", "Astronomy", "wallpapers/dark_night.webp", "wallpapers/thumbs/dark_night.webp", 0.35f),
            WallpaperPreset("studying_desk", "Study Desk", "Lofi Study", "wallpapers/studying_desk.webp", "wallpapers/thumbs/studying_desk.webp", 0.40f),
            WallpaperPreset("tokyo_mountain", "Tokyo Mountain", "Landscape", "wallpapers/tokyo_mountain.webp", "wallpapers/thumbs/tokyo_mountain.webp", 0.40f),
            WallpaperPreset("dense_forest", "Dense Forest", "Nature", "wallpapers/dense_forest.webp", "wallpapers/thumbs/dense_forest.webp", 0.40f),
            WallpaperPreset("peaceful_field", "Peaceful Field", "Nature", "wallpapers/peaceful_field.webp", "wallpapers/thumbs/peaceful_field.webp", 0.45f),
            WallpaperPreset("bright_day", "Bright Day", "Nature", "wallpapers/bright_day.webp", "wallpapers/thumbs/bright_day.webp", 0.50f),
            WallpaperPreset("bright_sky", "Bright Sky", "Sky", "wallpapers/bright_sky.webp", "wallpapers/thumbs/bright_sky.webp", 0.50f),
            WallpaperPreset("tranquil_water", "Tranquil Water", "Minimal", "wallpapers/tranquil_water.webp", "wallpapers/thumbs/tranquil_water.webp", 0.45f),
            WallpaperPreset("wonderful_sky", "Wonderful Sky", "Sky", "wallpapers/wonderful_sky.webp", "wallpapers/thumbs/wonderful_sky.webp", 0.45f)
        )
    }

    /**
     * Parses presets.json from the assets on every call with no caching, so findPreset and
     * everything that uses it pays that cost each time.
     */
    fun loadPresets(context: Context): List<WallpaperPreset> {
        return try {
            val json = context.assets.open("wallpapers/presets.json").bufferedReader().use { it.readText() }
            val arr = JSONArray(json)
            val list = mutableListOf<WallpaperPreset>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Id, title and both paths are required: getString throws if any is missing, which
                // discards the whole file in favour of the built-in list. Category defaults to
                // General and recommendedDim to 0.45.
                list.add(
                    WallpaperPreset(
                        id = obj.getString("id"),
                        title = obj.getString("title"),
                        category = obj.optString("category", "General"),
                        assetPath = obj.getString("assetPath"),
                        thumbAssetPath = obj.getString("thumbAssetPath"),
                        recommendedDim = obj.optDouble("recommendedDim", 0.45).toFloat()
                    )
                )
            }
            if (list.isNotEmpty()) list else presets
        } catch (e: Exception) {
            presets
        }
    }

    fun getPresetId(context: Context): String {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // Falls back to cozy_cat when no preset has been stored.
        return prefs.getString("wallpaper_preset_id", "cozy_cat") ?: "cozy_cat"
    }

    fun getDimAlpha(context: Context): Float {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        return prefs.safeFloat("wallpaper_dim_alpha", 0.42f)
    }

    fun setPreset(context: Context, presetId: String) {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // Choosing a preset also sets the wallpaper type to PRESET, so this one call is enough to
        // show it.
        prefs.edit()
            .putString("wallpaper_type", "PRESET")
            .putString("wallpaper_preset_id", presetId)
            .apply()
    }

    fun setDimAlpha(context: Context, alpha: Float, userSet: Boolean) {
        // Clamped because the value becomes an overlay alpha, e.g. 1.3 is stored as 1.0. The
        // userSet flag is stored beside it.
        val clamped = alpha.coerceIn(0f, 1f)
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putFloat("wallpaper_dim_alpha", clamped)
            .putBoolean("wallpaper_user_set_dim", userSet)
            .apply()
    }

    /**
     * Returns true if the current background counts as light. Without a wallpaper this follows
     * the "LIGHT" background mode. Otherwise, unless the dim overlay is 0.4 or stronger, samples
     * every 4th pixel of the wallpaper's center region, scales its luminance by the dim overlay,
     * and compares the average against a 0.48 threshold.
     */
    fun isLightBackground(activity: MainActivity): Boolean {
        val type = getWallpaperType(activity)

        if (type == "NONE") {
            val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            return prefs.getString("activeBgMode", "OLED") == "LIGHT"
        }

        val dimAlpha = getDimAlpha(activity)
        if (dimAlpha >= 0.40f) return false

        var bitmap: android.graphics.Bitmap? = null
        if (type == "PRESET") {
            val presetId = getPresetId(activity)
            val preset = findPreset(activity, presetId)
            if (preset != null) {
                // Samples the small thumbnail rather than the full image, since only an average is
                // needed.
                bitmap = loadThumbnail(activity, preset)
            }
        } else if (type == "STATIC") {
            val file = getCustomWallpaperFile(activity)
            if (file.exists()) {
                // Decodes at one eighth of each side to keep sampling cheap, e.g. a 4000×3000 file
                // gives about 500×375.
                val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
                bitmap = BitmapFactory.decodeFile(file.absolutePath, opts)
            }
        }

        // With no bitmap (unknown preset, missing file, failed decode or any LIVE_ type) the
        // answer falls through to false.
        if (bitmap != null) {
            try {
                val w = bitmap.width.toFloat()
                val h = bitmap.height.toFloat()
                // The region spans 25 to 75 percent of the width and 30 to 60 percent of the
                // height. E.g. a 200×400 thumbnail samples x 50..150 and y 120..240 every 4
                // pixels, 26 × 31 = 806 samples.
                val leftX = (w * 0.25f).toInt()
                val rightX = (w * 0.75f).toInt()
                val topY = (h * 0.30f).toInt()
                val bottomY = (h * 0.60f).toInt()

                var totalLuminance = 0.0
                var samples = 0
                val step = 4

                for (x in leftX..rightX step step) {
                    for (y in topY..bottomY step step) {
                        val pixel = bitmap.getPixel(x, y)
                        val r = android.graphics.Color.red(pixel) / 255.0
                        val g = android.graphics.Color.green(pixel) / 255.0
                        val b = android.graphics.Color.blue(pixel) / 255.0

                        // Worked example: at dim 0.3 each channel is scaled by 0.7, so a pure
                        // white pixel scores 0.7, and the average undimmed luminance must exceed
                        // about 0.686 to pass 0.48.
                        val dim = 1.0 - dimAlpha
                        // Standard luminance weights for red, green and blue, applied to the
                        // dimmed channel values.
                        val effectiveLuminance = (0.2126 * r * dim) +
                                                 (0.7152 * g * dim) +
                                                 (0.0722 * b * dim)
                        totalLuminance += effectiveLuminance
                        samples++
                    }
                }
                if (samples > 0) {
                    val averageLuminance = totalLuminance / samples
                    if (averageLuminance > 0.48) {
                        return true
                    }
                }
            } catch (e: Exception) {
                // Ignore, default to false
            }
        }
        return false
    }

    /**
     * Returns a full-size container: the themed background, then the wallpaper view if one loads,
     * then the dim overlay added last so it sits on top. If no image can be shown, the background
     * and overlay still appear.
     */
    fun buildWallpaperLayer(context: Context, themeCoordinator: ThemeCoordinator): FrameLayout {
        val container = FrameLayout(context).apply {
            background = themeCoordinator.getBackground()
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }

        val type = getWallpaperType(context)
        val isNone = type == "NONE"

        if (type == "PRESET") {
            val presetId = getPresetId(context)
            // Uses the full-size preset image, which comes from cachedBitmap when the id matches.
            val bmp = loadPresetBitmap(context, presetId)
            if (bmp != null) {
                val iv = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = FrameLayout.LayoutParams(-1, -1)
                }
                iv.setImageBitmap(bmp)
                container.addView(iv)
            }
        } else if (type == "STATIC") {
            val file = getCustomWallpaperFile(context)
            if (file.exists()) {
                // Decoded at full size here, unlike the one-eighth sample used by
                // isLightBackground.
                val bmp = BitmapFactory.decodeFile(file.absolutePath)
                if (bmp != null) {
                    val iv = ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        layoutParams = FrameLayout.LayoutParams(-1, -1)
                    }
                    iv.setImageBitmap(bmp)
                    container.addView(iv)
                }
            }
        } else if (type.startsWith("LIVE_")) {
            val liveView = LiveWallpaperView(context).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -1)
            }
            // The whole type string, e.g. LIVE_AURORA, is passed to the view as its mode, and
            // resume is called before the view is attached.
            liveView.setWallpaperMode(type)
            liveView.resume()
            container.addView(liveView)
        }

        // The overlay is added for every type except NONE, even when no wallpaper image could be
        // shown.
        if (!isNone) {
            val dimAlpha = getDimAlpha(context)
            val dimOverlay = View(context).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -1)
                // Alpha comes from the dim setting, e.g. 0.42 gives (0.42 × 255).toInt() = 107 out
                // of 255 over black.
                setBackgroundColor(Color.argb((dimAlpha * 255).toInt(), 0, 0, 0))
            }
            container.addView(dimOverlay)
        }

        return container
    }
    // Last decoded full-size preset, keyed by preset id
    private var cachedBitmap: Pair<String, Bitmap>? = null

    fun findPreset(context: Context, id: String): WallpaperPreset? {
        return loadPresets(context).find { it.id == id }
    }

    fun loadPresetBitmap(context: Context, presetId: String): android.graphics.Bitmap? {
        // A cache hit returns before presets.json or any asset is read. Only one image is kept, so
        // switching presets replaces it.
        if (cachedBitmap?.first == presetId) return cachedBitmap?.second
        val preset = findPreset(context, presetId) ?: return null
        return try {
            val bmp = context.assets.open(preset.assetPath).use {
                android.graphics.BitmapFactory.decodeStream(java.io.BufferedInputStream(it))
            }
            // A null decode is not cached, so the next call tries again.
            if (bmp != null) cachedBitmap = Pair(presetId, bmp)
            bmp
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tries the dedicated thumbnail asset first. If it is missing or fails to decode, the full
     * image is decoded at a reduced size instead. Either result is cached under the preset id.
     */
    fun loadThumbnail(context: Context, preset: WallpaperPreset): android.graphics.Bitmap? {
        thumbnailCache[preset.id]?.let { return it }
        try {
            val bmp = context.assets.open(preset.thumbAssetPath).use {
                android.graphics.BitmapFactory.decodeStream(java.io.BufferedInputStream(it))
            }
            if (bmp != null) {
                thumbnailCache[preset.id] = bmp
                return bmp
            }
        } catch (e: Exception) { }
        try {
            // One quarter of each side, e.g. a 1920×1080 image becomes 480×270.
            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = 4 }
            val bmp = context.assets.open(preset.assetPath).use {
                android.graphics.BitmapFactory.decodeStream(java.io.BufferedInputStream(it), null, opts)
            }
            if (bmp != null) thumbnailCache[preset.id] = bmp
            return bmp
        } catch (e: Exception) {
            return null
        }
    }

    fun getCustomWallpaperFile(context: Context): File {
        // Fixed file name in app-private storage, read for the STATIC type by both the layer
        // builder and the brightness check.
        return File(context.filesDir, "custom_study_wallpaper.jpg")
    }

    fun getWallpaperType(context: Context): String {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // Defaults to LIVE_AURORA when no type is stored.
        val type = prefs.getString("wallpaper_type", "LIVE_AURORA") ?: "LIVE_AURORA"
        // A stored LIVE_AMBER_GLOW is replaced by LIVE_AURORA in preferences as a side effect of
        // reading, so later reads find LIVE_AURORA directly.
        if (type == "LIVE_AMBER_GLOW") {
            setWallpaperType(context, "LIVE_AURORA")
            return "LIVE_AURORA"
        }
        return type
    }

    fun setWallpaperType(context: Context, type: String) {
        // Applies the same mapping on write, so this method never stores LIVE_AMBER_GLOW.
        val actualType = if (type == "LIVE_AMBER_GLOW") "LIVE_AURORA" else type
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("wallpaper_type", actualType).apply()
    }
}
