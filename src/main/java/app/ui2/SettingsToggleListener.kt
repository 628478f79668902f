package app.ui2

import android.content.SharedPreferences
import android.widget.CompoundButton
import com.dorberix.JAI.MainActivity

/**
 * CompoundButton checked-change listener for settings toggles.
 *
 * [0] pure-white theme: save "pomodoro_pure_white_theme", clear the tab page cache,
 *     if FOCUS -> updateVisualStyles.
 * [1] landscape mode: save "is_landscape_mode_enabled" + "true_fullscreen_landscape" together,
 *     if FOCUS -> applyImmersiveModeForLandscape + buildCurrentPanel.
 * [2] pause button: save "show_pause_button", if FOCUS -> updateVisualStyles.
 * [3] pure-white timer: save "pureWhiteTimer", updateVisualStyles + clear the tab page cache.
 * [4] focus heatmap: save "show_focus_heatmap", setStatsDirty + clear the tab page cache.
 * [5] subject pie chart: save "show_subject_pie_chart", setStatsDirty + clear the tab page cache.
 * [6] use donut chart: save "use_donut_chart", setStatsDirty + clear the tab page cache.
 * otherwise focus pattern: save "show_focus_pattern", setStatsDirty + clear the tab page cache.
 */
class SettingsToggleListener(
    private val mode: Int,
    private val preferences: SharedPreferences,
    private val activity: MainActivity
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Every branch saves with apply(), which writes in the background, and then refreshes the UI
     * at once from in-memory state.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("pomodoro_pure_white_theme", flag).apply()
                // Cached tab pages are cleared so the theme change appears when they are rebuilt.
                act.tabPageCache.clear()
                // Only the focus screen is restyled at once; other screens pick up the change on
                // rebuild.
                if (act.currentPanel == Screen.FOCUS) act.updateVisualStyles()
            }
            1 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                // Both landscape keys always get the same value in one edit, so they cannot
                // disagree.
                prefs.edit().putBoolean("is_landscape_mode_enabled", flag).putBoolean("true_fullscreen_landscape", flag).apply()
                if (act.currentPanel == Screen.FOCUS) {
                    // Immersive mode is applied before the panel is rebuilt, so the layout is
                    // built for the new mode.
                    act.applyImmersiveModeForLandscape()
                    act.buildCurrentPanel()
                }
            }
            2 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("show_pause_button", flag).apply()
                // This toggle does not clear the tab page cache.
                if (act.currentPanel == Screen.FOCUS) act.updateVisualStyles()
            }
            3 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("pureWhiteTimer", flag).apply()
                // The visuals are restyled whatever panel is current, unlike the pure-white theme
                // toggle.
                act.updateVisualStyles()
                act.tabPageCache.clear()
            }
            4 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("show_focus_heatmap", flag).apply()
                // The stats are marked dirty and the cache cleared so that the charts are
                // recomputed with the new visibility.
                act.setStatsDirty(true)
                act.tabPageCache.clear()
            }
            5 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("show_subject_pie_chart", flag).apply()
                act.setStatsDirty(true)
                act.tabPageCache.clear()
            }
            6 -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("use_donut_chart", flag).apply()
                act.setStatsDirty(true)
                act.tabPageCache.clear()
            }
            else -> {
                val act = activity
                val flag = isChecked
                val prefs = preferences

                prefs.edit().putBoolean("show_focus_pattern", flag).apply()
                act.setStatsDirty(true)
                act.tabPageCache.clear()
            }
        }
    }
}
