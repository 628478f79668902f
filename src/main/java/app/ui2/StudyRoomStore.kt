package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The name and photo the rooms and the leaderboard show for this user. */
data class ProfileIdentity(val displayName: String, val avatarUrl: String?)

/** The profile's display name (custom, else the account's) and avatar, from StudyTimerPrefs. */
fun loadUserProfile(context: Context): ProfileIdentity {
    /**
     * A blank custom name falls back to the account name. With neither, the name is empty and
     * callers substitute "Student".
     */
    val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
    val name = prefs.getString("custom_display_name", null)?.takeIf { it.isNotBlank() }
        ?: prefs.getString("auth_user_name", null).orEmpty()
    /**
     * A blank avatar URL becomes null, the same as none set.
     */
    return ProfileIdentity(name.trim(), prefs.getString("profile_avatar_url", null)?.takeIf { it.isNotBlank() })
}

/**
 * Study rooms: the backend setting, the active, created and joined rooms (prefs
 * `studytimer_study_rooms`), the open-room and member caches, and the calls to the backend's RPCs.
 */
object StudyRoomStore {
    private const val PREFS = "studytimer_study_rooms"
    /**
     * The application context is kept, so this singleton holds no Activity alive.
     */
    private var appContext: Context? = null
    /**
     * SupervisorJob: one failed presence or nudge launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Open rooms from the last listing. */
    var cachedRooms: CacheRecord? = null
    val memberCache: MutableMap<String, Pair<Long, List<StudyRoomMember>>> = mutableMapOf()
    /** Codes of rooms left in this run. */
    val leftRoomCodes: MutableSet<String> = mutableSetOf()
    /** Codes of joined rooms whose presence has not been posted yet. */
    val pendingRequests: MutableSet<String> = mutableSetOf()
    /** The studying state of the last presence post, and when it was made. */
    var lastPostedStudying: Boolean = false
    var lastWriteTime: Long = 0L

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(context: Context): SharedPreferences {
        // Any store call records the context that createSupabaseConfig needs.
        init(context)
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * (base URL, apikey) of the backend: the StudyTimerPrefs setting `backend_url`, else
     * R.string.backend_url; null (offline) before any context is known or when the URL is blank.
     */
    fun createSupabaseConfig(): Pair<String, String>? {
        // This stays offline until some call has given the store a context.
        val context = appContext ?: return null
        val url = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            .getString("backend_url", null) ?: context.getString(R.string.backend_url)
        if (url.isBlank()) return null
        // The trailing '/' is trimmed, so the RPC path does not get a double slash.
        return Pair(url.trim().trimEnd('/'), context.getString(R.string.backend_key))
    }

    fun putNullable(json: JSONObject, key: String, value: String?) {
        // A null value leaves the key out rather than writing JSON null.
        if (value != null) json.put(key, value)
    }

    fun getDeviceId(context: Context): String {
        val prefs = prefs(context)
        // Made once and stored, so the id stays the same across runs until the prefs are cleared.
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    fun isMockActive(context: Context): Boolean = prefs(context).getBoolean("dev_mock_mode", false)

    private fun toJson(room: StudyRoom): JSONObject = JSONObject()
        .put("code", room.code).put("name", room.name).put("creatorName", room.creatorName)
        .put("memberCount", room.memberCount).put("category", room.category)
        .put("isPrivate", room.isPrivate).put("createdAt", room.createdAt)

    /**
     * Both the stored camelCase keys and the backend's snake_case keys are read, with camelCase
     * first. A missing code or name throws.
     */
    private fun fromJson(j: JSONObject): StudyRoom = StudyRoom(
        j.optInt("memberCount", j.optInt("member_count", 1)), j.getString("code"), j.getString("name"),
        j.optString("creatorName", j.optString("creator_name", "Student")), j.optString("category", "General"),
        j.optBoolean("isPrivate", j.optBoolean("is_private", false)),
        j.optLong("createdAt", j.optLong("created_at", System.currentTimeMillis()))
    )

    /**
     * One malformed entry drops the whole list to empty.
     */
    private fun readRooms(context: Context, key: String): List<StudyRoom> = try {
        val array = JSONArray(prefs(context).getString(key, "[]"))
        (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    private fun writeRooms(context: Context, key: String, rooms: List<StudyRoom>) {
        prefs(context).edit().putString(key, JSONArray(rooms.map { toJson(it) }).toString()).apply()
    }

    fun loadActiveRoom(context: Context): StudyRoom? =
        prefs(context).getString("active_room_json", null)?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }

    /** Makes [room] the active room, remembers it as joined and as the recent room. */
    fun saveActiveRoom(context: Context, room: StudyRoom) {
        val json = toJson(room).toString()
        prefs(context).edit().putString("active_room_json", json).putString("last_joined_room_json", json).apply()
        // Any older copy of this code is removed first, so each room appears once, newest last.
        writeRooms(context, "joined_rooms_json", getJoinedRooms(context).filter { it.code != room.code } + room)
        pendingRequests.add(room.code)
        // A new room is a change of state: its first presence post is not held back.
        lastWriteTime = 0L
    }

    fun clearActiveRoom(context: Context) {
        prefs(context).edit().remove("active_room_json").apply()
    }

    fun saveCreatedRoom(context: Context, room: StudyRoom) {
        // The room is appended with no check for an existing code.
        writeRooms(context, "created_rooms_json", readRooms(context, "created_rooms_json") + room)
    }

    /** Whether this device created the room [code] (only its creator may delete it). */
    fun isOwnRoom(context: Context, code: String): Boolean = readRooms(context, "created_rooms_json").any { it.code == code }

    fun getJoinedRooms(context: Context): List<StudyRoom> = readRooms(context, "joined_rooms_json")

    fun hasJoinedRooms(context: Context): Boolean = getJoinedRooms(context).isNotEmpty()

    fun getCachedRooms(context: Context): List<StudyRoom> =
        cachedRooms?.entries ?: readRooms(context, "created_rooms_json")

    /** POSTs [body] to the RPC [name]; the answer's text, or an exception for no backend or an error status. */
    fun callRpc(name: String, body: JSONObject): String {
        val (url, key) = createSupabaseConfig() ?: throw IllegalStateException("No internet connection")
        val conn = URL("$url/rest/v1/rpc/$name").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("apikey", key)
        conn.setRequestProperty("Authorization", "Bearer $key")
        conn.setRequestProperty("Content-Type", "application/json")
        // Each limit is 6 s, connect and read separately.
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val status = conn.responseCode
        // With no error body the message carries only the status.
        if (status !in 200..299) {
            throw Exception("HTTP $status: " + conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty())
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    /** Public rooms of [category] ("All" for every one), fullest first, from the backend; offline, the rooms kept here. */
    suspend fun fetchRooms(context: Context, category: String): Result<List<StudyRoom>> = withContext(Dispatchers.IO) {
        if (createSupabaseConfig() == null) {
            // Offline, private rooms are never listed.
            return@withContext Result.success(getCachedRooms(context).filter { !it.isPrivate && (category == "All" || it.category == category) })
        }
        runCatching {
            val array = JSONArray(callRpc("list_study_rooms", JSONObject().put("p_category", category)))
            (0 until array.length()).map { fromJson(array.getJSONObject(it)) }.sortedByDescending { it.memberCount }
        }.onSuccess { if (category == "All") cachedRooms = CacheRecord(System.currentTimeMillis(), it) }
    }

    suspend fun fetchOpenRooms(context: Context, category: String): List<StudyRoom> =
        fetchRooms(context, category).getOrDefault(emptyList())

    suspend fun fetchRoomMembers(context: Context, code: String): List<RoomMember> = withContext(Dispatchers.IO) {
        RoomMembersFetcher(StudyRoom(0, code, code, "", "", false), context, false)().getOrDefault(emptyList())
    }

    /** Joins the room [code] on the backend (the passcode may be null) and makes it active. */
    @Suppress("UNCHECKED_CAST")
    suspend fun joinRoom(context: Context, code: String, passcode: String?): Result<StudyRoom> = withContext(Dispatchers.IO) {
        JoinStudyRoom(context, code, passcode, 2).execute() as Result<StudyRoom>
    }

    /** Leaves the room [code]: on the backend when it answers, and here in any case. */
    suspend fun leaveRoom(context: Context, code: String): Result<Unit> = withContext(Dispatchers.IO) {
        val result = runCatching {
            callRpc("leave_study_room", JSONObject().put("p_room_code", code).put("p_user_id", getDeviceId(context)))
            Unit
        }
        // Local state is cleared whether or not the backend call succeeded; the result reports
        // only the backend's answer.
        if (loadActiveRoom(context)?.code == code) clearActiveRoom(context)
        writeRooms(context, "joined_rooms_json", getJoinedRooms(context).filter { it.code != code })
        leftRoomCodes.add(code)
        memberCache.remove(code)
        result
    }

    /** Creates a room (StudyRoomCreator), then tells the user and runs [onDone] on the main thread. */
    fun createRoom(activity: MainActivity, name: String, category: String, isPrivate: Boolean, passcode: String, onDone: () -> Unit) {
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // A blank passcode means no passcode.
                StudyRoomCreator(activity, name, category, isPrivate, passcode.ifBlank { null }).create()
            }
            ToastHelper.show(activity, result.fold({ "Room created: #${it.code}" }, { it.message ?: "Could not create room" }), Toast.LENGTH_SHORT)
            // onDone runs after the toast, on success and failure alike, unless the activity's
            // scope was cancelled first.
            onDone()
        }
    }

    fun sendNudge(context: Context, member: RoomMember, message: String) {
        // With no active room nothing is sent and no toast appears.
        val room = loadActiveRoom(context) ?: return
        scope.launch {
            val result = runCatching {
                callRpc("send_nudge", JSONObject().put("p_room_code", room.code).put("p_from_user_id", getDeviceId(context))
                    .put("p_from_name", loadUserProfile(context).displayName.ifEmpty { "Student" })
                    .put("p_to_user_id", member.deviceId).put("p_message", message))
            }
            ToastHelper.show(context, if (result.isSuccess) "Nudge sent to ${member.name}" else "Could not send nudge", Toast.LENGTH_SHORT)
        }
    }

    /** Posts room presence for the timer service, off the main thread, unless Settings hide it (study_room_auto_presence); studying shows only while live status is shared. */
    fun postRoomPresence(seconds: Int, context: Context, subject: String?, color: String?, isStudying: Boolean) {
        // Presence is posted by default, unless the setting is turned off.
        if (!context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).getBoolean("study_room_auto_presence", true)) return
        // Studying is reported only while live status sharing is on; otherwise it is sent as not
        // studying.
        scope.launch { PresenceUpdater(context, isStudying && FeatureFlags.isLiveStatusSharing(context), subject, color, seconds).run() }
    }

    /** Sends the user's study time of today ([seconds]) to the leaderboard; blocking, false when it fails. */
    fun submitLeaderboardTime(context: Context, subject: String, color: String, seconds: Int): Boolean = runCatching {
        // This is a blocking network call. On the main thread Android throws, which comes back
        // here as false.
        callRpc("submit_leaderboard_time", JSONObject().put("p_user_id", getDeviceId(context))
            .put("p_user_name", loadUserProfile(context).displayName.ifEmpty { "Student" })
            .put("p_date", LeaderboardSession.today()).put("p_seconds", seconds)
            .put("p_subject", subject).put("p_subject_color", color))
    }.isSuccess
}
