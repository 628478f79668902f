/*
 * Resolves the app's chosen font to an Android Typeface and applies it across a view tree.
 * getSelectedFontId reads the id from shared preferences once and then serves it from
 * cachedFontId. getTypeface maps an id through FONT_OPTIONS to a system family and style and
 * memoizes the result. applyFontToViews sets that typeface on every TextView in a hierarchy while
 * keeping bold text bold.
 */
package app.ui2

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap

object FontManager {
    /**
     * Each entry pairs a preference id with a system family name and a Typeface style, and several
     * ids share a family and differ only in style, as mono_default, mono_bold and mono_code do.
     * Index 0 is the fallback for unknown ids in getTypeface.
     */
    val FONT_OPTIONS = listOf(
        FontEntry("sans_default", "System Default", "Modern Sans", "25:00 Focus Sharp", "sans-serif", Typeface.NORMAL),
        FontEntry("sans_medium", "Sans Medium", "Modern Sans", "25:00 Focus Sharp", "sans-serif-medium", Typeface.NORMAL),
        FontEntry("sans_condensed", "Sans Condensed", "Modern Sans", "25:00 Focus Sharp", "sans-serif-condensed", Typeface.NORMAL),
        FontEntry("sans_black", "Sans Heavy", "Modern Sans", "25:00 Focus Sharp", "sans-serif-black", Typeface.NORMAL),
        FontEntry("sans_light", "Sans Minimal", "Modern Sans", "25:00 Focus Sharp", "sans-serif-light", Typeface.NORMAL),
        FontEntry("sans_thin", "Ultra Thin", "Modern Sans", "25:00 Focus Sharp", "sans-serif-thin", Typeface.NORMAL),
        FontEntry("mono_default", "Clean Monospace", "Monospace", "00:25:00", "monospace", Typeface.NORMAL),
        FontEntry("mono_bold", "Bold Console Mono", "Monospace", "00:25:00", "monospace", Typeface.BOLD),
        FontEntry("mono_sans", "Sans Mono", "Monospace", "00:25:00", "sans-serif-monospace", Typeface.NORMAL),
        FontEntry("mono_code", "Matrix Terminal", "Monospace", "00:25:00", "monospace", Typeface.ITALIC),
        FontEntry("serif_default", "Classic Editorial", "Refined Serif", "Deep Work Habit", "serif", Typeface.NORMAL),
        FontEntry("serif_bold", "Bold Academic Serif", "Refined Serif", "Deep Work Habit", "serif", Typeface.BOLD),
        FontEntry("serif_italic", "Literary Italic", "Refined Serif", "Deep Work Habit", "serif", Typeface.ITALIC),
        FontEntry("serif_condensed", "Compact Chronicle", "Refined Serif", "Deep Work Habit", "serif-condensed", Typeface.NORMAL),
        FontEntry("casual", "Casual Chill", "Creative & Chill", "Study flow & focus", "casual", Typeface.NORMAL),
        FontEntry("casual_bold", "Punchy Casual", "Creative & Chill", "Study flow & focus", "casual", Typeface.BOLD),
        FontEntry("cursive", "Aesthetic Script", "Creative & Chill", "Study flow & focus", "cursive", Typeface.NORMAL),
        FontEntry("cursive_bold", "Warm Handwriting", "Creative & Chill", "Study flow & focus", "cursive", Typeface.BOLD),
        FontEntry("condensed_light", "Nordic Condensed", "Geometric", "25 MIN FOCUS", "sans-serif-condensed-light", Typeface.NORMAL),
        FontEntry("condensed_medium", "Tech Headline", "Geometric", "25 MIN FOCUS", "sans-serif-condensed", Typeface.BOLD),
        FontEntry("smallcaps", "Small Caps Hybrid", "Geometric", "Deep Focus Room", "sans-serif-smallcaps", Typeface.NORMAL)
    )

    /**
     * Keyed by fontId:style; getTypeface adds entries and nothing in this object removes them.
     */
    private val typefaceCache = ConcurrentHashMap<String, Typeface>()

    /**
     * Read without synchronization from any thread; volatile makes a cached id visible to all
     * readers. Applying a font (MultiActionClickListener 11) sets it with the preference.
     */
    @Volatile
    internal var cachedFontId: String? = null

    /** Do-nothing actions, for dialogs that need none on dismiss or before their refresher exists. */
    val noopOne: () -> Unit = {}
    val noopUpdate: () -> Unit = {}

    fun getSelectedFontId(context: Context): String {
        // Once cached, preferences are not read again, so code that changes the stored id must
        // also update cachedFontId.
        cachedFontId?.let { return it }
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val id = prefs.getString("app_custom_font_id", "sans_medium") ?: "sans_medium"
        cachedFontId = id
        return id
    }

    fun getTypeface(context: Context, fontId: String? = null, styleOverride: Int? = null): Typeface {
        val finalId = fontId ?: getSelectedFontId(context)
        // -1 marks "use the font entry's own style" in the cache key
        val style = styleOverride ?: -1
        // For example, serif_bold with no override gives key serif_bold:-1 and creates serif with
        // the entry's BOLD style. applyFontToViews always passes an override, so its keys end in
        // :0 or :1.
        val cacheKey = "$finalId:$style"

        return typefaceCache.getOrPut(cacheKey) {
            // An unknown id resolves to FONT_OPTIONS[0] but is still cached under its own key.
            val option = FONT_OPTIONS.find { it.id == finalId } ?: FONT_OPTIONS[0]
            val actualStyle = styleOverride ?: option.style
            try {
                Typeface.create(option.systemFamily, actualStyle)
            } catch (_: Exception) {
                Typeface.DEFAULT
            }
        }
    }

    fun applyFontToViews(root: View) {
        when (root) {
            is TextView -> {
                // A view counts as bold if its typeface reports bold, its style has the BOLD bit,
                // or its paint fakes bold; any other TextView gets NORMAL style.
                val isBold = root.typeface?.isBold == true || ((root.typeface?.style ?: Typeface.NORMAL) and Typeface.BOLD) != 0 || root.paint.isFakeBoldText
                val tf = if (isBold) getTypeface(root.context, styleOverride = Typeface.BOLD) else getTypeface(root.context, styleOverride = Typeface.NORMAL)
                root.typeface = tf
            }
        }
        // This is a separate check rather than a when branch, so ViewGroups are recursed into
        // depth-first.
        if (root is ViewGroup) {
            val count = root.childCount
            for (i in 0 until count) {
                applyFontToViews(root.getChildAt(i))
            }
        }
    }
}
