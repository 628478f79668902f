package app.ui2

import android.content.Context
import android.content.SharedPreferences
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import org.json.JSONArray
import org.json.JSONObject

/** The store is called under these names too. */
typealias SubjectResolver = SubjectStore

/**
 * The subjects (built-in plus custom, less the hidden ones), the selected subject and topic, each
 * subject's topics, and the time recorded per subject (`subject_durations_json`) and per day
 * (`daily_subject_durations_json`, date key to subject id to seconds), all in StudyTimerPrefs.
 */
object SubjectStore {
    /** The visible subjects, as [loadTags] last read them; null makes the next read reload. */
    var cachedSubjects: List<SubjectTag>? = null
    private var selectedId = "general"
    private val palette = listOf("#6366F1", "#10B981", "#F59E0B", "#EF4444", "#06B6D4", "#8B5CF6", "#EC4899", "#84CC16")

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    fun hiddenSubjects(prefs: SharedPreferences): Set<String> = prefs.getStringSet("hidden_subjects_set", emptySet()) ?: emptySet()

    /** The built-in subjects, each as last edited (an entry of the same id in the custom list). */
    fun builtInSubjects(context: Context): List<SubjectTag> {
        val edited = storedSubjects(context).associateBy { it.id }
        return listOf(
            SubjectTag("general", "General", "📖", "#6366F1"),
            SubjectTag("math", "Math", "📐", "#F59E0B"),
            SubjectTag("science", "Science", "🔬", "#10B981"),
            SubjectTag("languages", "Languages", "🗣️", "#EC4899")
        ).map { edited[it.id]?.copy(isCustom = false) ?: it }
    }

    fun customSubjects(context: Context): List<SubjectTag> {
        val builtInIds = setOf("general", "math", "science", "languages")
        return storedSubjects(context).filter { it.id !in builtInIds }
    }

    private fun storedSubjects(context: Context): List<SubjectTag> = try {
        val array = JSONArray(prefs(context).getString("custom_subjects_json", "[]") ?: "[]")
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            SubjectTag(it.getString("id"), it.getString("name"), it.optString("iconEmoji", "📘"), it.optString("colorHex", "#6366F1"), true)
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** The subjects shown to the user: built-in and custom, less the hidden ones. */
    fun loadTags(context: Context): List<SubjectTag> = cachedSubjects ?: run {
        val hidden = hiddenSubjects(prefs(context))
        (builtInSubjects(context) + customSubjects(context)).filter { it.id !in hidden }.also { cachedSubjects = it }
    }

    /** Saves [tag] over the subject of the same id (an edited built-in is kept in the custom list). */
    fun updateSubject(context: Context, tag: SubjectTag) {
        val array = JSONArray(prefs(context).getString("custom_subjects_json", "[]") ?: "[]")
        val index = (0 until array.length()).firstOrNull { array.getJSONObject(it).getString("id") == tag.id }
        val entry = JSONObject().put("id", tag.id).put("name", tag.name).put("iconEmoji", tag.iconEmoji).put("colorHex", tag.colorHex)
        if (index == null) array.put(entry) else array.put(index, entry)
        prefs(context).edit().putString("custom_subjects_json", array.toString()).apply()
        cachedSubjects = null
    }

    /** The first palette colour no visible subject uses, or the next one in turn when all are used. */
    fun nextColor(context: Context): String {
        val used = loadTags(context).map { it.colorHex.uppercase() }.toSet()
        return palette.firstOrNull { it !in used } ?: palette[loadTags(context).size % palette.size]
    }

    /** Takes the subject off the list (choosing its name again brings it back); General becomes selected if it was. */
    fun hideSubject(context: Context, subjectId: String) {
        val prefs = prefs(context)
        prefs.edit().putStringSet("hidden_subjects_set", hiddenSubjects(prefs) + subjectId).apply()
        cachedSubjects = null
        if (prefs.getString("selected_subject_id", "general") == subjectId) selectSubject(context, "general")
    }

    fun setWeeklyTarget(context: Context, subjectId: String, hours: Float) {
        val targets = JSONObject(prefs(context).getString("subject_weekly_targets_json", "{}") ?: "{}")
        prefs(context).edit().putString("subject_weekly_targets_json", targets.put(subjectId, hours.toDouble()).toString()).apply()
    }

    /** The selected subject, or General when none is selected or it is gone. */
    fun currentSubject(context: Context): SubjectTag {
        val id = prefs(context).getString("selected_subject_id", "general")
        val tags = loadTags(context)
        return (tags.firstOrNull { it.id == id } ?: builtInSubjects(context).first()).also { selectedId = it.id }
    }

    fun resolve(context: Context): SubjectTag = currentSubject(context)

    fun getCurrentSubject(context: Context): SubjectTag = currentSubject(context)

    /** The id of the subject last selected or read. */
    fun currentSubjectId(): String = selectedId

    /** Selects [subjectId] and its [topic] (null: all its topics). */
    fun selectSubject(context: Context, subjectId: String, topic: String? = null) {
        selectedId = subjectId
        prefs(context).edit().putString("selected_subject_id", subjectId).putString("selected_topic_$subjectId", topic).apply()
        // The Stats subject card names the selection.
        (context as? MainActivity)?.refreshStatsPanel()
    }

    fun setSelectedTopic(context: Context, subjectId: String, topic: String?) = selectSubject(context, subjectId, topic)

    fun selectedTopic(context: Context, subjectId: String): String? = prefs(context).getString("selected_topic_$subjectId", null)

    fun topics(context: Context, subjectId: String): List<String> {
        val all = JSONObject(prefs(context).getString("subject_topics_json", "{}") ?: "{}")
        val array = all.optJSONArray(subjectId) ?: JSONArray()
        return (0 until array.length()).map { array.getString(it) }
    }

    /** Adds [topic] to the subject's topics; false when it is there already (ignoring case). */
    fun addTopic(context: Context, subjectId: String, topic: String): Boolean {
        val topics = topics(context, subjectId)
        if (topics.any { it.equals(topic, ignoreCase = true) }) return false
        saveTopics(context, subjectId, topics + topic)
        return true
    }

    fun removeTopic(context: Context, subjectId: String, topic: String) =
        saveTopics(context, subjectId, topics(context, subjectId) - topic)

    private fun saveTopics(context: Context, subjectId: String, topics: List<String>) {
        val all = JSONObject(prefs(context).getString("subject_topics_json", "{}") ?: "{}")
        prefs(context).edit().putString("subject_topics_json", all.put(subjectId, JSONArray(topics)).toString()).apply()
    }

    /** Adds [seconds] of study to [subjectId] (General when null), in all and on [dateKey]. */
    fun recordSubjectTime(seconds: Long, context: Context, subjectId: String?, dateKey: String) =
        adjust(seconds, context, subjectId ?: "general", dateKey)

    /** Changes the subject's recorded seconds, in all and on [dateKey], by [delta], down to 0 at the least. */
    fun adjust(delta: Long, context: Context, subjectId: String, dateKey: String) {
        val prefs = prefs(context)
        val totals = JSONObject(prefs.getString("subject_durations_json", "{}") ?: "{}")
        val daily = JSONObject(prefs.getString("daily_subject_durations_json", "{}") ?: "{}")
        val day = daily.optJSONObject(dateKey) ?: JSONObject()
        totals.put(subjectId, maxOf(0L, totals.optLong(subjectId) + delta))
        day.put(subjectId, maxOf(0L, day.optLong(subjectId) + delta))
        prefs.edit().putString("subject_durations_json", totals.toString())
            .putString("daily_subject_durations_json", daily.put(dateKey, day).toString()).apply()
    }

    /** Seconds recorded per subject id on [dateKey]. */
    fun subjectDurationsForDay(context: Context, dateKey: String): Map<String, Long> {
        val day = JSONObject(prefs(context).getString("daily_subject_durations_json", "{}") ?: "{}").optJSONObject(dateKey)
            ?: return emptyMap()
        return day.keys().asSequence().associateWith { day.optLong(it) }
    }

    fun totals(context: Context, dateKey: String): Map<String, Long> = subjectDurationsForDay(context, dateKey)
}
