package app.ui2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * The app's palette and the drawables built from it; the theme is read from StudyTimerPrefs
 * (`activeBgMode`, `accent_color`).
 */
class ThemeCoordinator(private val context: Context) {
    var themeName: String = "LIGHT"
        private set
    var accentColor: Int = DEFAULT_ACCENT
        private set
    var textColor: Int = Color.BLACK
        private set
    var backgroundColor: Int = Color.WHITE
        private set
    var cardColor: Int = Color.WHITE
        private set

    val primaryTextColor: Int get() = textColor

    /** The colour the hand-built dialogs draw their text and tints from: the text colour. */
    val palette: Int get() = textColor

    /** Text colour for hints and unselected options: the text colour at 60%. */
    val secondaryTextColor: Int get() = (textColor and 0x00FFFFFF) or (0x99 shl 24)

    init {
        reload()
    }

    fun reload() {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        themeName = prefs.getString("activeBgMode", "LIGHT") ?: "LIGHT"
        accentColor = prefs.getInt("accent_color", DEFAULT_ACCENT)
        val dark = isDark()
        // Over a wallpaper the text, the dialogs' plain background under it and the cards follow the wallpaper's brightness, not the theme.
        val wallpaperHost = (context as? com.dorberix.JAI.MainActivity)?.takeIf { WallpaperManager.getWallpaperType(it) != "NONE" }
        val darkSurface = wallpaperHost?.let { !WallpaperManager.isLightBackground(it) } ?: dark
        textColor = if (darkSurface) Color.WHITE else Color.rgb(0x1C, 0x1C, 0x1E)
        backgroundColor = when {
            themeName == "OLED" && wallpaperHost == null -> Color.BLACK
            darkSurface -> Color.rgb(0x12, 0x12, 0x14)
            else -> Color.rgb(0xF4, 0xF5, 0xF7)
        }
        cardColor = when {
            wallpaperHost != null -> if (darkSurface) Color.argb(0x80, 0x10, 0x10, 0x14) else Color.argb(0xB0, 0xFF, 0xFF, 0xFF)
            dark -> Color.rgb(0x24, 0x24, 0x28)
            else -> Color.WHITE
        }
    }

    /** The theme's plain background, under the wallpaper layer. */
    fun getBackground(): Drawable = android.graphics.drawable.ColorDrawable(backgroundColor)

    fun isDark(): Boolean = themeName == "DARK" || themeName == "OLED"

    fun isDarkMode(): Boolean = isDark()

    private fun px(dp: Float): Float = dp * context.resources.displayMetrics.density

    fun roundedBackground(color: Int, radius: Float): Drawable = GradientDrawable().apply {
        cornerRadius = px(radius)
        setColor(color)
    }

    fun roundedDrawable(radius: Float): Drawable = roundedBackground(cardColor, radius)

    fun cardBackground(radius: Float): Drawable = roundedBackground(cardColor, radius)

    fun dialogBackground(radius: Float): Drawable = roundedBackground(cardColor, radius)

    fun tintedBackground(color: Int, radius: Float): Drawable =
        roundedBackground(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)), radius)

    fun buttonBackground(color: Int): Drawable = roundedBackground(color, 12f)

    fun typefaceFor(selected: Boolean): Typeface =
        Typeface.create(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)

    companion object {
        val DEFAULT_ACCENT: Int = Color.rgb(0x4F, 0x6B, 0xED)
    }
}
