package app.ui2

import android.content.Context
import com.dorberix.JAI.SubjectTag
import org.json.JSONArray

object SubjectResolver {
    /** The selected subject (StudyTimerPrefs `selected_subject_id`), named from the custom subjects when it is one. */
    fun getCurrentSubject(context: Context): SubjectTag {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val id = prefs.getString("selected_subject_id", "general") ?: "general"
        val custom = runCatching { JSONArray(prefs.getString("custom_subjects_json", "[]")) }.getOrDefault(JSONArray())
        val name = (0 until custom.length()).map { custom.getJSONObject(it) }.firstOrNull { it.optString("id") == id }?.optString("name")
        return SubjectTag(id, name ?: id.replaceFirstChar { it.uppercase() })
    }
}
