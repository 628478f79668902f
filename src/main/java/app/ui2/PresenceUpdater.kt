package app.ui2

import android.content.Context
import com.dorberix.JAI.TimerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * kind 0 posts room presence from a Context; kind 1 needs the Context to be a TimerService and
 * records study state.
 */
class PresenceUpdater private constructor(
    private val kind: Int,
    private val context: Context,
    private val isStudying: Boolean,
    private val subject: String?,
    private val subjectColor: String?,
    private val elapsedSeconds: Int
) {
    constructor(
        context: Context,
        isStudying: Boolean,
        subject: String?,
        subjectColor: String?,
        elapsedSeconds: Int
    ) : this(0, context, isStudying, subject, subjectColor, elapsedSeconds)

    constructor(
        service: TimerService,
        isStudying: Boolean,
        subject: String?,
        subjectColor: String?
    ) : this(1, service, isStudying, subject, subjectColor, 0)

    suspend fun run() {
        when (kind) {
            0 -> runRoomPresence()
            else -> runLectureSync()
        }
    }

    /**
     * Throttled: returns early with no room, no config, or an unchanged state inside its window.
     */
    suspend fun runRoomPresence() {
        var roomCode: String
        val activeRoom = StudyRoomStore.loadActiveRoom(context) ?: return
        roomCode = activeRoom.code
        val currentTime = System.currentTimeMillis()
        // Skip the write when the state is unchanged and the last one is recent enough
        if (StudyRoomStore.mockEnabled == isStudying && currentTime - StudyRoomStore.lastWriteTime < (if (isStudying) 30000L else 60000L)) return
        // Throttle fields are updated before the request, so a failed post still counts as the
        // last write.
        StudyRoomStore.lastWriteTime = currentTime
        StudyRoomStore.mockEnabled = isStudying
        StudyRoomStore.pendingRequests.remove(roomCode)
        val connection = StudyRoomStore.createSupabaseConfig() ?: return
        val authProfile = loadUserProfile(context)
        val deviceId = StudyRoomStore.getDeviceId(context)
        try {
            val connection2 =
                (URL("${connection.first as String}/rest/v1/rpc/update_room_presence").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("apikey", connection.second as String)
                    setRequestProperty("Authorization", "Bearer ${connection.second as String}")
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 4000
                    readTimeout = 4000
                    doOutput = true
                }
            val jSONObject = JSONObject()
            jSONObject.put("p_room_code", roomCode)
            jSONObject.put("p_user_id", deviceId)
            val displayName = authProfile.displayName
            // An empty display name is sent as "Student".
            val storeName = if (displayName.isEmpty()) "Student" else displayName
            jSONObject.put("p_user_name", storeName)
            jSONObject.put("p_avatar_url", authProfile.avatarUrl)
            jSONObject.put("p_is_studying", isStudying)
            jSONObject.put("p_current_subject", subject ?: "")
            // A missing subject color falls back to "#3b82f6"; a missing subject is sent as an
            // empty string.
            jSONObject.put("p_subject_color", subjectColor ?: "#3b82f6")
            jSONObject.put("p_elapsed_seconds", elapsedSeconds)
            connection2.outputStream.use {
                it.write(
                    jSONObject.toString().toByteArray(
                        Charsets.UTF_8
                    )
                )
            }
            // Reading responseCode is what sends the request and waits for the reply; the code
            // itself is not used.
            connection2.responseCode
        } catch (e: Exception) {
        }
    }

    suspend fun runLectureSync() {
        val service = context as TimerService
        withContext(Dispatchers.IO) {
            // Recording runs on the IO dispatcher before the room task is launched.
            StudyStats.recordStudyState(service, isStudying, subject, subjectColor)
        }
        val studySeconds = service.accumulatedStudy.toInt()
        StudyRoomStore.launchRoomTask(
            studySeconds,
            service,
            subject,
            subjectColor,
            isStudying
        )
    }
}
