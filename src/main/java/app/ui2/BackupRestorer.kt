package app.ui2

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's data (StudyTimerPrefs, less the running timer's transient keys) as one JSON document,
 * for the backup file and the cloud record, and its restore. Each value is kept with its type
 * (`{"t": "Long", "v": 5}`); the keys are grouped into the document's parts: sessions, subjects,
 * goals and the other preferences.
 */
class BackupRestorer(val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /** The data now, stamped with when it last changed ([timestamp]). */
    fun export(timestamp: Long): JSONObject {
        // The timestamp says when the data last changed; backup_created_at says when this document
        // was built.
        val doc = JSONObject().put("schema_version", 1).put("backup_created_at", System.currentTimeMillis())
            .put("last_modified_timestamp", timestamp)
        // All four parts are present, even when a part holds no keys.
        PARTS.forEach { doc.put(it, JSONObject()) }
        for ((key, value) in prefs.all) {
            // Null values, the timer keys in CloudSyncHelper.PREF_KEYS and the install keys in
            // LOCAL_KEYS never enter the document.
            if (value == null || key in CloudSyncHelper.PREF_KEYS || key in LOCAL_KEYS) continue
            val typed = when (value) {
                is Set<*> -> JSONObject().put("t", "StringSet").put("v", JSONArray(value.toList()))
                else -> JSONObject().put("t", value.javaClass.simpleName).put("v", value)
            }
            doc.getJSONObject(partOf(key)).put(key, typed)
        }
        return doc
    }

    /** Puts the backup's plain preferences into [editor]; this install's backend address is kept. */
    fun restorePreferences(json: JSONObject, editor: SharedPreferences.Editor) {
        put(json.optJSONObject("preferences"), editor)
        // Read before the commit, while prefs still hold this install's address.
        prefs.getString("backend_url", null)?.let { editor.putString("backend_url", it) }
    }

    fun restoreSessions(json: JSONObject) = restorePart(json, "sessions")

    fun restoreSubjects(json: JSONObject) = restorePart(json, "subjects")

    fun restoreGoals(json: JSONObject) = restorePart(json, "goals")

    /** Stamps this install's version again (the restore cleared it), so the next start is no first install; the timeline and the subjects are read anew. */
    fun finishRestore() {
        // Both caches are dropped, so their next read loads the restored data.
        FocusTimeline.timelineCache = null
        SubjectStore.cachedSubjects = null
        val version = context.packageManager.getPackageInfo(context.packageName, 0).let {
            PackageInfoCompat.getLongVersionCode(it)
        }
        // Committed synchronously, so the stamp is on disk before this returns.
        prefs.edit().putLong("last_run_version_code", version).commit()
    }

    /** The whole restore, as a backup import does it: the data of [json] replaces the local data. */
    fun restore(json: JSONObject): Boolean {
        // clear() takes effect at commit, so only the restored keys and those put below survive.
        val editor = prefs.edit().clear()
        restorePreferences(json, editor)
        // Falls back to the backup's creation time, and to now when both stamps are missing.
        editor.putLong("last_data_modified_timestamp", json.optLong("last_modified_timestamp", json.optLong("backup_created_at", System.currentTimeMillis())))
        // The result covers only this commit; each part below commits on its own.
        val committed = editor.commit()
        restoreSessions(json)
        restoreSubjects(json)
        restoreGoals(json)
        HeaderSorter(context).sort()
        finishRestore()
        return committed
    }

    private fun restorePart(json: JSONObject, part: String) {
        val editor = prefs.edit()
        put(json.optJSONObject(part), editor)
        editor.commit()
    }

    private fun put(values: JSONObject?, editor: SharedPreferences.Editor) {
        values ?: return
        for (key in values.keys()) {
            // Throws JSONException when an entry isn't a typed object, which stops the restore
            // partway.
            val typed = values.getJSONObject(key)
            when (typed.getString("t")) {
                "Boolean" -> editor.putBoolean(key, typed.getBoolean("v"))
                "Integer" -> editor.putInt(key, typed.getInt("v"))
                "Long" -> editor.putLong(key, typed.getLong("v"))
                "Float" -> editor.putFloat(key, typed.getDouble("v").toFloat())
                "StringSet" -> typed.getJSONArray("v").let { a -> editor.putStringSet(key, (0 until a.length()).map { a.getString(it) }.toSet()) }
                else -> editor.putString(key, typed.getString("v"))
            }
        }
    }

    companion object {
        val PARTS = listOf("sessions", "subjects", "goals", "preferences")
        /** This install's own keys, not data: never in a backup (the backend address is kept on restore). */
        val LOCAL_KEYS = setOf("backend_url", "last_cloud_sync_timestamp")

        fun partOf(key: String): String = when {
            "goal" in key -> "goals"
            "duration" in key || "timeline" in key || "session" in key -> "sessions"
            "subject" in key -> "subjects"
            else -> "preferences"
        }
    }
}
