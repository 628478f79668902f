package app.ui2

import android.content.Context
import app.LocalSyncTimestamp
import com.dorberix.JAI.CloudSyncManager
import com.dorberix.JAI.CloudSyncManager.CloudRecordMetadata
import com.dorberix.JAI.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Runs cloud sync off the main thread and lists the keys for transient timer and session state.
 */
object CloudSyncHelper {

    // Keys for transient timer and session state.
    @JvmStatic
    val PREF_KEYS = setOf(
        "accumulatedStudy", "currentBreakSeconds", "lastTimestamp", "timerState",
        "pre_pause_state", "prePauseState", "focus_remaining_secs", "break_remaining_secs",
        "break_countdown_secs", "active_session_date_str", "streak_last_calculated",
        "pomo_overtime_alerted", "pomo_grace_realloc_pending", "pending_inactivity_check"
    )

    @JvmStatic
    suspend fun syncAll(context: Context): Boolean = performSync(context, fullSync = true)

    suspend fun performSync(context: Context, fullSync: Boolean): Boolean {
        // The sync block runs on the IO dispatcher, so callers on the main thread are not blocked.
        // Only the success flag is passed back.
        val outcome: CloudSyncManager.SyncResult = withContext(Dispatchers.IO) { CloudSyncBlock(context, fullSync) }
        return outcome.isSuccess
    }

    // The calls below block: run them on the IO dispatcher.

    /** The signed-in account's cloud record: when its data changed, and the data (nulls: none). */
    fun fetchCloudRecord(context: Context): Pair<CloudRecordMetadata?, JSONObject?> {
        val uid = FocusTimeline.getUserId(context) ?: return Pair(null, null)
        val record = CloudSyncManager.rpc(context, "get_cloud_record", JSONObject().put("p_user_id", uid)) as? JSONObject
            ?: return Pair(null, null)
        return Pair(CloudRecordMetadata(record.optLong("last_modified_timestamp"), record.optLong("updated_at")), record.optJSONObject("data"))
    }

    /** Replaces the cloud record with the local data. */
    fun uploadLocalData(context: Context) {
        val uid = FocusTimeline.getUserId(context) ?: throw CloudSyncManager.RpcException("Not signed in")
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val stamp = prefs.getLong("last_data_modified_timestamp", 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
        val answer = CloudSyncManager.rpc(context, "put_cloud_record", JSONObject().put("p_user_id", uid)
            .put("p_data", BackupRestorer(context).export(stamp)).put("p_last_modified_timestamp", stamp)) as JSONObject
        prefs.edit().putLong("last_data_modified_timestamp", stamp).putLong("last_cloud_sync_timestamp", answer.getLong("updated_at")).apply()
    }

    /** Replaces the local data with the cloud copy [data]. */
    fun restoreFromCloud(data: JSONObject, context: Context) {
        BackupRestorer(context).restore(data)
        context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putLong("last_cloud_sync_timestamp", System.currentTimeMillis()).apply()
    }

    /** Stores the signed-in account's profile record (the password stays with the sign-in service). */
    fun saveUserProfile(context: Context, termsVersion: String, email: String, password: String, uid: String) {
        CloudSyncManager.rpc(context, "save_user_profile", JSONObject().put("p_user_id", uid).put("p_email", email).put("p_terms_version", termsVersion))
    }

    /**
     * Combines the cloud copy [cloud] with the local data: records of both are kept (lists by id,
     * the larger of two durations), the local value wins elsewhere; the result is stored here and
     * uploaded. Returns whether that worked.
     */
    fun mergeCloudDataIntoRoom(cloud: JSONObject, activity: MainActivity): Boolean = try {
        val restorer = BackupRestorer(activity)
        val merged = restorer.export(System.currentTimeMillis())
        for (part in BackupRestorer.PARTS) {
            merged.put(part, combine(cloud.optJSONObject(part), merged.getJSONObject(part), part == "sessions"))
        }
        restorer.restore(merged)
        uploadLocalData(activity)
        true
    } catch (e: Exception) {
        false
    }

    private fun combine(cloud: Any?, local: Any?, maxNumbers: Boolean): Any? = when {
        cloud == null || cloud == JSONObject.NULL -> local
        local == null || local == JSONObject.NULL -> cloud
        cloud is JSONObject && local is JSONObject -> JSONObject(cloud.toString()).also { out ->
            local.keys().forEach { out.put(it, combine(cloud.opt(it), local.get(it), maxNumbers)) }
        }
        cloud is JSONArray && local is JSONArray -> JSONArray(local.toString()).also { out ->
            val idOf = { item: Any -> (item as? JSONObject)?.opt("id") ?: item.toString() }
            val ids = (0 until local.length()).map { idOf(local.get(it)) }.toSet()
            for (i in 0 until cloud.length()) if (idOf(cloud.get(i)) !in ids) out.put(cloud.get(i))
        }
        cloud is String && local is String && isJson(cloud) && isJson(local) ->
            combine(JSONTokener(cloud).nextValue(), JSONTokener(local).nextValue(), maxNumbers).toString()
        maxNumbers && cloud is Number && local is Number -> if (cloud.toDouble() > local.toDouble()) cloud else local
        else -> local
    }

    private fun isJson(s: String) = s.startsWith("{") || s.startsWith("[")
}
