package app.ui2

import android.content.Context
import com.dorberix.JAI.SubjectTag
import org.json.JSONArray

/** The active subject (smallest version for the feedback report; issue 6 owns it). */
object SubjectResolver {
    fun resolve(context: Context): SubjectTag {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val id = prefs.getString("selected_subject_id", null)
        val custom = JSONArray(prefs.getString("custom_subjects_json", "[]") ?: "[]")
        for (i in 0 until custom.length()) {
            val o = custom.getJSONObject(i)
            if (o.optString("id") == id) return SubjectTag(o.getString("id"), o.getString("name"), o.optString("iconEmoji", "📚"), o.optString("colorHex", "#4F6BED"), true)
        }
        return SubjectTag(id ?: "general", "General")
    }
}
