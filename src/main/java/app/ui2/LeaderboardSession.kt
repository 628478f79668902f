package app.ui2

import android.content.Context
import app.util.TodayFormatter
import com.dorberix.JAI.LeaderboardEntry
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The leaderboard from the backend (get_leaderboard), kept per period, and the user's own side of it. */
object LeaderboardSession {
    /**
     * Cached entries younger than this are reused by fetchLeaderboard unless forced.
     */
    private const val MAX_AGE_MS = 15_000L
    /**
     * Keyed by period. Each value pairs the fetch time in ms with its entries. A failed fetch
     * leaves the previous pair in place.
     */
    private val cache = mutableMapOf<Period, Pair<Long, List<LeaderboardEntry>>>()

    fun today(): String = TodayFormatter.format(SimpleDateFormat("yyyy-MM-dd", Locale.US))!!

    fun cachedEntries(period: Period): List<LeaderboardEntry>? = cache[period]?.second

    /** The ranking for [period]; a copy younger than 15 s is reused unless [force]. Blocking. */
    fun fetchLeaderboard(period: Period, force: Boolean): Result<List<LeaderboardEntry>> {
        val kept = cache[period]
        // A copy exactly 15 000 ms old already counts as stale.
        if (!force && kept != null && System.currentTimeMillis() - kept.first < MAX_AGE_MS) return Result.success(kept.second)
        return runCatching {
            val array = JSONArray(StudyRoomStore.callRpc("get_leaderboard", JSONObject().put("p_period", period.key).put("p_date", today())))
            (0 until array.length()).map { i ->
                val row = array.getJSONObject(i)
                // rank falls back to the 1-based position. user_id is required, so one row without
                // it turns the whole fetch into a failed Result.
                LeaderboardEntry(row.optInt("rank", i + 1), row.getString("user_id"), row.optString("user_name", "Student"),
                    row.optInt("total_seconds", 0), row.optString("subject", ""))
            }
        }.onSuccess { cache[period] = Pair(System.currentTimeMillis(), it) }
    }

    fun isCurrentUser(entry: LeaderboardEntry, context: Context): Boolean = entry.userId == StudyRoomStore.getDeviceId(context)

    /** Signed in with an account (not as a guest): only then has the user a place on the board. */
    fun isLoggedIn(context: Context): Boolean = FocusTimeline.isLoggedIn(context) && !FocusTimeline.isGuest(context)

    /** This device's focus seconds in [period]: today, the Monday-based week or the month so far, as the board counts. */
    fun secondsFor(context: Context, period: Period): Long {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val day = Calendar.getInstance()
        val first = (day.clone() as Calendar).apply {
            when (period) {
                Period.DAILY -> Unit
                // Steps back to Monday. On a Wednesday (DAY_OF_WEEK 4) that is (4 + 5) % 7 = 2
                // days; on a Sunday (1) it is 6 days.
                Period.WEEKLY -> add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
                Period.MONTHLY -> set(Calendar.DAY_OF_MONTH, 1)
            }
        }
        var total = 0L
        // Both calendars carry the same time of day, so today is counted and the loop ends right
        // after it.
        while (!first.after(day)) {
            total += prefs.getLong("${format.format(first.time)}_focus_total", 0L)
            first.add(Calendar.DAY_OF_YEAR, 1)
        }
        return total
    }

    /** "2h 05m" or "42m". */
    fun formatDuration(seconds: Int): String {
        val minutes = seconds / 60
        // Example: 7500 s is 125 min, giving "2h 05m". Seconds short of a full minute are dropped.
        return if (minutes >= 60) String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60) else "${minutes}m"
    }
}
