package app.ui2

import android.content.Context
import android.content.SharedPreferences
import com.dorberix.JAI.MainActivity
import org.json.JSONObject

/** The subjects' recorded time: `subject_durations_json` (totals) and `daily_subject_durations_json` (per day), in ms. */
object SubjectStore {
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /** Credits [secs] of study to [subjectId] on [date] and in its total. */
    fun recordSubjectTime(secs: Long, activity: MainActivity, subjectId: String, date: String) {
        val prefs = prefs(activity)
        val totals = JSONObject(prefs.getString("subject_durations_json", "{}") ?: "{}")
        totals.put(subjectId, totals.optLong(subjectId) + secs * 1000)
        val daily = JSONObject(prefs.getString("daily_subject_durations_json", "{}") ?: "{}")
        val day = daily.optJSONObject(date) ?: JSONObject().also { daily.put(date, it) }
        day.put(subjectId, day.optLong(subjectId) + secs * 1000)
        prefs.edit().putString("subject_durations_json", totals.toString()).putString("daily_subject_durations_json", daily.toString()).apply()
    }
}
