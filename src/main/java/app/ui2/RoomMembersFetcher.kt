/*
 * Builds the member list for a study room with the local user first, always wrapped in
 * Result.success. In mock mode it returns a self entry plus members parsed from a JSON array
 * stored in shared preferences under a per-room key. Otherwise it reuses a per-room cache entry
 * younger than five seconds unless forceRefresh is set. If there is no usable cache entry, it
 * builds the self entry from local timer preferences, posts the room code to the backend's
 * get_room_members RPC and appends the remote rows. A missing config, a non-2xx code or any
 * exception falls back to a self-only list, and only a completed fetch writes the cache.
 */
package app.ui2

import android.content.Context
import android.util.Log
import com.dorberix.JAI.safeLong
import com.dorberix.JAI.safeString
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class RoomMembersFetcher(
    private val roomRef: StudyRoom,
    private val context: Context,
    private val forceRefresh: Boolean,
) {
    suspend operator fun invoke(): Result<List<StudyRoomMember>> {
        val now = System.currentTimeMillis()
        val code = roomRef.code
        // Mock mode: members come from locally stored test data
        if (StudyRoomStore.isMockActive(context)) {
            val profile = loadUserProfile(context)
            // First letter of the trimmed display name, or "S" when the name is blank.
            var selfInitial = profile.displayName.trim().take(1).uppercase()
            if (selfInitial.isEmpty()) selfInitial = "S"
            val mockMembers = mutableListOf<StudyRoomMember>()
            mockMembers.add(
                StudyRoomMember(
                    deviceId = "self",
                    name = "${if (profile.displayName.isNotEmpty()) profile.displayName else "Student"} (You)",
                    initial = selfInitial,
                    isStudying = true,
                    currentSubject = "Focus",
                    elapsedMinutesToday = 25,
                    isSelf = true,
                ),
            )
            val prefs = context.getSharedPreferences("studytimer_study_rooms", Context.MODE_PRIVATE)
            val stored = prefs.getString("dev_mock_members_$code", "[]")
            // A malformed entry or a missing name or id stops parsing, but members added before it
            // are still returned.
            try {
                val array = JSONArray(stored ?: "[]")
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val mName = obj.getString("name")
                    val mId = obj.getString("id")
                    val mInitial = mName.take(1).uppercase()
                    mockMembers.add(
                        StudyRoomMember(
                            deviceId = mId,
                            name = mName,
                            initial = mInitial,
                            isStudying = obj.optBoolean("isStudying", true),
                            currentSubject = obj.optString("subject", "Focusing"),
                            elapsedMinutesToday = obj.optInt("minutes", 15),
                            isSelf = false,
                        ),
                    )
                }
            } catch (_: Exception) {
            }
            return Result.success(mockMembers)
        }
        val cached = StudyRoomStore.memberCache[code]
        // Cache entries are (fetch time, list); e.g. fetched at t=10000 ms, a call at t=14000
        // reuses it, while one at t=15000 fetches again.
        if (!forceRefresh &&
            cached != null &&
            (now - cached.first) < 5000L
        ) {
            return Result.success(cached.second)
        }

        val profile = loadUserProfile(context)
        val deviceId = StudyRoomStore.getDeviceId(context)

        var localName = profile.displayName.trim()
        if (localName.isEmpty()) localName = "Student"

        val prefsTimers = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val stateName = prefsTimers.safeString("timerState", "IDLE")
        // Only the stored STUDYING state counts as studying; any other state shows the self entry
        // as Resting.
        val isStudying = stateName == "STUDYING"
        val currentSubj = SubjectResolver.getCurrentSubject(context).name
        val accumulatedSec = prefsTimers.safeLong("accumulatedStudy", 0L)
        // Accumulated seconds floored to whole minutes, e.g. 150 s gives 2.
        val minutesToday = (accumulatedSec / 60).toInt()

        var pInitial = localName.take(1).uppercase()
        if (pInitial.isEmpty()) pInitial = "S"
        val selfMember =
            StudyRoomMember(
                deviceId = deviceId,
                name = localName,
                initial = pInitial,
                isStudying = isStudying,
                currentSubject = if (isStudying) currentSubj else "Resting",
                elapsedMinutesToday = minutesToday.coerceAtLeast(0),
                isSelf = true,
            )

        val cfg = StudyRoomStore.createSupabaseConfig()
        // Without a backend config the result is just the local user, and nothing is cached.
        if (cfg == null) return Result.success(listOf(selfMember))
        val (urlStr, anonKey) = cfg

        val members =
            try {
                val url = URL("$urlStr/rest/v1/rpc/get_room_members")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.setRequestProperty("apikey", anonKey)
                conn.setRequestProperty("Authorization", "Bearer $anonKey")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Connection", "Keep-Alive")

                // Connecting and reading each give up after five seconds; the timeout exception
                // lands in the catch fallback.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true

                val body = JSONObject()
                body.put("p_room_code", code)

                conn.outputStream.use { it.write(body.toString().toByteArray()) }

                val responseCode = conn.responseCode
                // This return leaves the whole function with only the self entry and skips the
                // cache write, so the next call retries.
                if (responseCode !in 200..299) return Result.success(listOf(selfMember))

                val resStr =
                    conn.inputStream.bufferedReader().use { br ->
                        br.readText()
                    }

                // A blank response body is treated as no remote members.
                val jsonArr = if (resStr.isNotBlank()) JSONArray(resStr) else JSONArray()
                val listOut = mutableListOf<StudyRoomMember>()
                val seenIds = mutableSetOf<String>()

                listOut.add(selfMember)
                seenIds.add(deviceId)

                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    // A row without user_id throws, which discards the whole response and falls
                    // back to the self-only list.
                    val remoteId = obj.getString("user_id")

                    val rName = obj.optString("user_name", "Student").trim()

                    // Skip the local user and duplicates by id
                    if (remoteId == deviceId) continue
                    // Remote rows are dropped when their id matches this device. Later rows
                    // repeating an earlier id are dropped too, so the first occurrence wins.
                    if (seenIds.contains(remoteId)) continue

                    seenIds.add(remoteId)

                    var rInitial = rName.take(1).uppercase()
                    if (rInitial.isEmpty()) rInitial = "S"

                    // Remote seconds are floored to minutes with negatives clamped to 0, and an
                    // empty subject becomes "Focusing".
                    listOut.add(
                        StudyRoomMember(
                            deviceId = remoteId,
                            name = rName,
                            initial = rInitial,
                            isStudying = obj.optBoolean("is_studying", false),
                            currentSubject = obj.optString("current_subject", "Focusing").ifEmpty { "Focusing" },
                            elapsedMinutesToday = (obj.optInt("elapsed_today_seconds", 0) / 60).coerceAtLeast(0),
                            isSelf = false,
                        ),
                    )
                }

                // The stored time is taken at the start of the call, so request time counts toward
                // the five-second window.
                StudyRoomStore.memberCache[code] = Pair(now, listOut)
                listOut
            } catch (e: Exception) {
                Log.w("StudyRoomManager", "fetchRoomMembers network exception", e)
                // Any exception, including timeouts and JSON errors, yields the self-only list
                // without touching the cache.
                listOf(selfMember)
            }
        return Result.success(members)
    }
}
