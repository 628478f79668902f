/*
 * Updates a room notice's title and message views, or joins a study room by its code, depending on
 * the kind passed to the constructor. The join path returns the first match it finds: a room
 * already joined on this device, a cached room when no backend configuration exists, or the result
 * of a join_study_room POST. Each join outcome, success or error, comes back as a kotlin.Result,
 * and each returned room is first saved as the active room.
 */
package app.ui2

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Coroutine body shared by the room notice display (kinds 0 and 1)
 * and the study room join (any other kind).
 */
class JoinStudyRoom(
    private val target: Any?,
    private val primary: Any?,
    private val secondary: Any?,
    private val kind: Int,
) {
    /** Executes the closure body. */
    suspend fun execute(): Any = when (kind) {
        // Kinds 0 and 1 treat target as a RoomNotice and the primary and secondary values as the
        // title and message TextViews; any other kind must supply a Context and a room code.
        0, 1 -> {
            val room = target as RoomNotice
            val messageView = secondary as TextView
            // A blank title or message leaves the view's existing text, and the message view's
            // visibility, as they were.
            if (!room.title.isBlank()) {
                (primary as TextView).setText(room.title)
            }
            if (!room.message.isBlank()) {
                messageView.setText("\"" + room.message + '\"')
                messageView.setVisibility(View.VISIBLE)
            }
            Unit
        }
        else -> joinRoom(target as Context, primary as String, secondary as String?)
    }

    /** Joins a room through the join_study_room RPC, falling back to locally known rooms. */
    private suspend fun joinRoom(
        context: Context,
        roomCode: String,
        passCode: String?,
    ): kotlin.Result<StudyRoom> {
        // Signed-out and guest users are rejected before any lookup or network call.
        if (!FocusTimeline.isLoggedIn(context) || FocusTimeline.isGuest(context)) {
            return kotlin.Result.failure(IllegalStateException("Please sign in with Google to join a study room."))
        }

        // The code is trimmed and upper-cased, so " ab12 " becomes "AB12".
        val code = roomCode.trim().uppercase(Locale.ROOT)
        val profile = loadUserProfile(context)
        // ifEmpty replaces only an empty name; a name of spaces is sent as it is.
        val displayName = profile.displayName.ifEmpty { "Student" }
        val userId = StudyRoomStore.getDeviceId(context)

        if (StudyRoomStore.hasJoinedRooms(context)) {
            // Rooms are matched ignoring case, and a room already joined is reused with no
            // request.
            val existing = StudyRoomStore.getJoinedRooms(context).firstOrNull { it.code.equals(code, ignoreCase = true) }
            if (existing != null) {
                StudyRoomStore.saveActiveRoom(context, existing)
                return kotlin.Result.success(existing)
            }
        }

        // Without a backend configuration only cached rooms can be joined.
        val cfg = StudyRoomStore.createSupabaseConfig() ?: run {
            val cached = StudyRoomStore.getCachedRooms(context).firstOrNull { it.code.equals(code, ignoreCase = true) }
            return if (cached != null) {
                StudyRoomStore.saveActiveRoom(context, cached)
                kotlin.Result.success(cached)
            } else {
                kotlin.Result.failure(IllegalStateException("Internet connection required to join study room #$code"))
            }
        }

        return try {
            // cfg.first is the base URL, and cfg.second is sent as both the apikey header and the
            // bearer token.
            val url = URL("${cfg.first}/rest/v1/rpc/join_study_room")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("apikey", cfg.second)
                setRequestProperty("Authorization", "Bearer ${cfg.second}")
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 6000
                readTimeout = 6000
                doOutput = true
            }
            val body = JSONObject().apply {
                put("p_room_code", code)
                put("p_user_id", userId)
                put("p_user_name", displayName)
                put("p_avatar_url", profile.avatarUrl)
                StudyRoomStore.putNullable(this, "p_pass_code", passCode)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val responseCode = conn.responseCode
            val text = if (responseCode in 200..299) {
                conn.inputStream.bufferedReader().use(BufferedReader::readText)
            } else {
                // An error response may have no body stream, so its text falls back to an empty
                // string.
                conn.errorStream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            }
            if (responseCode !in 200..299) {
                return kotlin.Result.failure(Exception("HTTP $responseCode: $text"))
            }

            val root = JSONObject(text)
            // A response without a success field counts as a failure.
            val isSuccess: Boolean = root.optBoolean("success", false)
            if (isSuccess) {
                // getString throws when code or name is missing; the catch below turns that into a
                // failure.
                val room = StudyRoom(
                    code = root.getString("code"),
                    name = root.getString("name"),
                    creatorName = root.optString("creator_name", "Student"),
                    memberCount = root.optInt("member_count", 1),
                    category = root.optString("category", "General"),
                    isPrivate = root.optBoolean("is_private", false),
                )
                StudyRoomStore.saveActiveRoom(context, room)
                // After a successful join, the code is removed from leftRoomCodes.
                StudyRoomStore.leftRoomCodes.remove(code)
                kotlin.Result.success(room)
            } else {
                kotlin.Result.failure(Exception(root.optString("error", "Failed to join room")))
            }
        } catch (e: Exception) {
            // Timeouts, bad JSON and I/O errors are logged and returned as failures, never thrown.
            Log.w("StudyRoomManager", "join_study_room network error", e)
            kotlin.Result.failure(e)
        }
    }
}
