/*
 * Creates a study room for a signed-in, non-guest user and stores it locally as both a created
 * room and the active room. It makes a random six-character code, then saves the room at once if
 * StudyRoomStore.createSupabaseConfig returns null, or otherwise posts it to the create_study_room
 * RPC endpoint first and saves only on a 2xx reply. Both saving paths clear
 * StudyRoomStore.cachedRooms, and every failure is returned as Result.failure.
 */
package app.ui2

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import org.json.JSONObject

internal class StudyRoomCreator(
    private val context: Context,
    private val roomName: String,
    private val category: String,
    private val isPrivate: Boolean,
    private val passCode: String?,
) {
    suspend fun create(): Result<StudyRoom> {
        // Guests are rejected even when logged in, before any code is made or any network call.
        if (!FocusTimeline.isLoggedIn(context) || FocusTimeline.isGuest(context)) {
            return Result.failure(IllegalStateException("Please sign in with Google to create a study room."))
        }
        val random = SecureRandom()
        // The alphabet has 32 characters, so nextInt(32) can reach every index, which allows 32^6
        // (about 1.07 billion) codes.
        val roomCode = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        val identity = loadUserProfile(context)
        // An empty display name falls back to "Student", and that value is what the server
        // receives as p_creator_name.
        val creatorName = identity.displayName.ifEmpty { "Student" }
        val creatorId = StudyRoomStore.getDeviceId(context)
        val room = StudyRoom(
            1,
            roomCode,
            roomName.trim().ifEmpty { "Focus Room" },
            creatorName,
            category,
            isPrivate,
        )
        val config = StudyRoomStore.createSupabaseConfig()
        // With no config the room is kept only on this device and always succeeds.
        if (config == null) {
            StudyRoomStore.saveCreatedRoom(context, room)
            StudyRoomStore.saveActiveRoom(context, room)
            StudyRoomStore.cachedRooms = null
            return Result.success(room)
        }
        return try {
            val rpcUrl = URL("${config.first}/rest/v1/rpc/create_study_room")
            val conn = rpcUrl.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("apikey", config.second)
            // config.second is sent both as the apikey header and as the bearer token.
            conn.setRequestProperty("Authorization", "Bearer ${config.second}")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.doOutput = true
            val body = JSONObject().apply {
                put("p_code", roomCode)
                put("p_name", room.name)
                put("p_category", category)
                put("p_creator_id", creatorId)
                put("p_creator_name", room.creatorName)
                put("p_is_private", isPrivate)
                StudyRoomStore.putNullable(this, "p_pass_code", passCode)
                put("p_max_members", 50)
            }
            conn.outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // Only a 2xx status saves the room; any other status returns a failure that carries
            // the code.
            if (status in 200..299) {
                StudyRoomStore.saveCreatedRoom(context, room)
                StudyRoomStore.saveActiveRoom(context, room)
                StudyRoomStore.cachedRooms = null
                Result.success(room)
            } else {
                // The error stream can be null, so the logged body falls back to an empty string.
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                Log.w("StudyRoomManager", "create_study_room HTTP $status: $err")
                Result.failure(Exception("Failed to create room on server (HTTP $status)"))
            }
        } catch (e: Exception) {
            Log.w("StudyRoomManager", "create_study_room network error", e)
            Result.failure(e)
        }
    }
}
