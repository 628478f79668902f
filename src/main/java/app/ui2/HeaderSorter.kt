package app.ui2

import android.content.Context
import org.json.JSONObject

/**
 * Puts the day headers of the per-day subject durations (`daily_subject_durations_json`, keyed
 * "yyyy-MM-dd") back in date order after restored data replaced them.
 */
class HeaderSorter(private val context: Context) {
    fun sort() {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // A missing or unparsable value ends sort() here without writing. The return inside the
        // inline runCatching leaves the whole method.
        val daily = runCatching { JSONObject(prefs.getString("daily_subject_durations_json", null) ?: return) }.getOrNull() ?: return
        val sorted = JSONObject()
        // Zero-padded "yyyy-MM-dd" keys sort as plain text in date order.
        daily.keys().asSequence().sorted().forEach { sorted.put(it, daily.get(it)) }
        prefs.edit().putString("daily_subject_durations_json", sorted.toString()).commit()
    }
}
