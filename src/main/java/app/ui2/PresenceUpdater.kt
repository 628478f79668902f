/*
 * Reports study presence for one of two callers, chosen by constructor. A plain Context posts room
 * presence straight to the update_room_presence RPC. A TimerService records the study state
 * locally, then hands its accumulated study time to StudyRoomStore.postRoomPresence. The direct
 * path throttles through fields on StudyRoomStore, so writes from every instance count toward the
 * same limit.
 */
package app.ui2

import android.content.Context
import com.dorberix.JAI.TimerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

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

    /**
     * Elapsed seconds is fixed at 0 because the lecture path reads accumulated study time from the
     * service instead.
     */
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

    suspend fun runRoomPresence() {
        val activeRoom = StudyRoomStore.loadActiveRoom(context) ?: return
        val roomCode = activeRoom.code
        val currentTime = System.currentTimeMillis()
        // Skip the write when the state is unchanged and the last one is recent enough
        if (StudyRoomStore.lastPostedStudying == isStudying && currentTime - StudyRoomStore.lastWriteTime < (if (isStudying) 30000L else 60000L)) return
        // The throttle window is 30 s while studying and 60 s otherwise, so a same-state call 20 s
        // after the last write is dropped, while a state flip goes through. Time and state are
        // recorded before the request, so a failed request still counts as the last write.
        StudyRoomStore.lastWriteTime = currentTime
        StudyRoomStore.lastPostedStudying = isStudying
        StudyRoomStore.pendingRequests.remove(roomCode)
        // Without a config pair the method returns quietly. The pair's first value is the base
        // URL, and its second is the key sent both as apikey and as bearer token.
        val supabaseConfig = StudyRoomStore.createSupabaseConfig() ?: return
        val authProfile = loadUserProfile(context)
        val deviceId = StudyRoomStore.getDeviceId(context)
        try {
            val connection =
                (URL("${supabaseConfig.first}/rest/v1/rpc/update_room_presence").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("apikey", supabaseConfig.second)
                    setRequestProperty("Authorization", "Bearer ${supabaseConfig.second}")
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 4000
                    readTimeout = 4000
                    doOutput = true
                }
            val body = JSONObject()
            body.put("p_room_code", roomCode)
            body.put("p_user_id", deviceId)
            val displayName = authProfile.displayName
            // An empty display name is sent as Student, a null subject as an empty string and a
            // null colour as the default blue.
            val storeName = if (displayName.isEmpty()) "Student" else displayName
            body.put("p_user_name", storeName)
            body.put("p_avatar_url", authProfile.avatarUrl)
            body.put("p_is_studying", isStudying)
            body.put("p_current_subject", subject ?: "")
            body.put("p_subject_color", subjectColor ?: "#3b82f6")
            body.put("p_elapsed_seconds", elapsedSeconds)
            connection.outputStream.use {
                it.write(
                    body.toString().toByteArray(
                        Charsets.UTF_8
                    )
                )
            }
            // Reading responseCode completes the exchange and waits for the reply. The code itself
            // is ignored, and any exception, including a 4 s timeout, is swallowed.
            connection.responseCode
        } catch (e: Exception) {
        }
    }

    suspend fun runLectureSync() {
        // The cast holds because only the TimerService constructor sets kind 1.
        val service = context as TimerService
        withContext(Dispatchers.IO) {
            StudyStats.recordStudyState(service, isStudying, subject, subjectColor)
        }
        val studySeconds = service.accumulatedStudy.toInt()
        StudyRoomStore.postRoomPresence(
            studySeconds,
            service,
            subject,
            subjectColor,
            isStudying
        )
    }
}
