package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import com.dorberix.JAI.BlockInfo
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.TimelineEntry
import org.json.JSONArray
import org.json.JSONObject
import signin.SignInHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The focus/break timeline store, its dialogs, and the sign-in state of the app.
 */
object FocusTimeline {
    // region Account (auth state)
    fun authPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("studytimer_auth_prefs", Context.MODE_PRIVATE)

    /**
     * Missing keys read as false, so a fresh install is neither signed in nor a guest.
     */
    fun isLoggedIn(context: Context): Boolean = authPrefs(context).getBoolean("is_logged_in", false)

    fun isGuest(context: Context): Boolean = authPrefs(context).getBoolean("is_guest", false)

    /** The signed-in account's id, or null when nobody is signed in. */
    fun getUserId(context: Context): String? =
        authPrefs(context).getString("user_id", null)?.takeIf { isLoggedIn(context) && it.isNotBlank() }

    /** The sign-in methods linked to the account ("google", "password"). */
    fun providers(context: Context): Set<String> = authPrefs(context).getStringSet("auth_providers", null) ?: emptySet()

    /** Remembers the signed-in account and its name (`auth_user_name`, shown in rooms); it is no longer a guest. */
    fun signIn(context: Context, account: SignInHelper.Account) {
        // This also marks onboarding as done, so signing in skips onboarding on later starts.
        authPrefs(context).edit().putBoolean("is_logged_in", true).putString("user_id", account.uid)
            .putString("user_email", account.email).putStringSet("auth_providers", account.providers)
            .putBoolean("is_guest", false).putBoolean("has_completed_onboarding", true).apply()
        // The name lives in StudyTimerPrefs, not the auth file, so the data reset clears it while
        // the account stays signed in.
        prefs(context).edit().putString("auth_user_name", account.name).apply()
    }

    /** Forgets the account (its local data stays); the next start shows the login screen. */
    fun signOut(context: Context) {
        // The keys are removed, not set to false, so later reads fall back to their defaults
        // (false or null).
        authPrefs(context).edit().remove("is_logged_in").remove("user_id").remove("user_email")
            .remove("auth_providers").remove("is_guest").remove("has_completed_onboarding").apply()
        prefs(context).edit().remove("auth_user_name").apply()
    }

    /** Signs out and goes on as a guest: the app and its local data stay open. */
    fun signOutToGuest(context: Context) {
        signOut(context)
        // This must come after signOut, which removes is_guest.
        authPrefs(context).edit().putBoolean("is_guest", true).apply()
    }
    // endregion

    // region Timeline store and dialogs
    /** The parsed timeline (`focus_timeline_json`), kept until a write or a reset to null. */
    @JvmStatic
    var timelineCache: List<TimelineEntry>? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /**
     * A new formatter on each use, since SimpleDateFormat is not thread-safe. Dates parse in the
     * device time zone, so days begin at local midnight.
     */
    private val dayFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    @JvmStatic
    fun getTimeline(context: Context): List<TimelineEntry> = timelineCache ?: run {
        // With no saved timeline this yields an empty list. An entry without timestamp or state
        // throws.
        val arr = JSONArray(prefs(context).getString("focus_timeline_json", "[]") ?: "[]")
        List(arr.length()) {
            val item = arr.getJSONObject(it)
            // isNull is checked first because optString returns the text "null" for a JSON null.
            fun str(key: String) = if (item.isNull(key)) null else item.optString(key)
            TimelineEntry(item.getLong("timestamp"), item.getString("state"), str("subjectId"), str("subjectName"), str("colorHex"))
        }.sortedWith(SortComparator(16)).also { timelineCache = it }
    }

    @JvmStatic
    fun saveTimeline(timeline: List<TimelineEntry>, context: Context) {
        // Sorted the same way getTimeline sorts, so the cache matches what a reload would give.
        val sorted = timeline.sortedWith(SortComparator(16))
        val arr = JSONArray()
        sorted.forEach {
            // Nulls are written as JSON null so each key stays present and reads back as null.
            arr.put(JSONObject().put("timestamp", it.timestamp).put("state", it.state).put("subjectId", it.subjectId ?: JSONObject.NULL)
                .put("subjectName", it.subjectName ?: JSONObject.NULL).put("colorHex", it.colorHex ?: JSONObject.NULL))
        }
        // apply() writes in the background; the cache set just below is what later reads return.
        prefs(context).edit().putString("focus_timeline_json", arr.toString()).apply()
        timelineCache = sorted
    }

    private fun isBreakState(state: String) = state == "BREAK" || state == "MANUAL_BREAK"

    /** The focus and the break blocks that lie in [date] (yyyy-MM-dd), cut at midnight. */
    @JvmStatic
    fun blocksFor(context: Context, date: String): Pair<List<BlockInfo>, List<BlockInfo>> {
        // A malformed date throws here.
        val dayStart = dayFormat.parse(date)!!.time
        // Adds a calendar day rather than 24 hours, so a 23- or 25-hour day still ends at the next
        // midnight.
        val dayEnd = Calendar.getInstance().apply { timeInMillis = dayStart; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        val timeline = getTimeline(context)
        val now = System.currentTimeMillis()
        val focus = ArrayList<BlockInfo>()
        val breaks = ArrayList<BlockInfo>()
        timeline.forEachIndexed { i, e ->
            if (e.state == "IDLE") return@forEachIndexed
            // The last entry has no successor, so its block runs until now and is flagged running.
            val running = i == timeline.lastIndex
            // Both ends are clipped to the day. For example, focus from 23:00 to 01:00 gives a
            // 00:00 to 01:00 block of 3600 s on the later day.
            val start = maxOf(e.timestamp, dayStart)
            val end = minOf(if (running) now else timeline[i + 1].timestamp, dayEnd)
            // Entries wholly outside the day, or with the same timestamp as the next one, give no
            // block.
            if (end <= start) return@forEachIndexed
            // Seconds round down, for example 1999 ms counts as 1 s.
            val block = BlockInfo(start, end, (end - start) / 1000, e.subjectId, e.subjectName, e.colorHex, running)
            if (isBreakState(e.state)) breaks.add(block) else focus.add(block)
        }
        return Pair(focus, breaks)
    }

    /** Puts a [type] block from [startMs] to [endMs] over the timeline; what ran before goes on after it. */
    @JvmStatic
    fun recordSessionRange(activity: MainActivity, startMs: Long, endMs: Long, type: String, subjectId: String?, subjectName: String?, colorHex: String?) {
        // Locks the read-modify-write of the timeline against adjustBlocks and other recordings.
        synchronized(this) {
            val timeline = getTimeline(activity)
            // The state in force at endMs carries on from endMs, or IDLE if nothing came before.
            // For example, focus from 10:00 with a break put at 10:30 to 10:45 gives focus 10:00,
            // break 10:30, focus 10:45.
            val resumed = timeline.lastOrNull { it.timestamp <= endMs }?.copy(timestamp = endMs) ?: TimelineEntry(endMs, "IDLE")
            saveTimeline(timeline.filter { it.timestamp < startMs || it.timestamp > endMs } +
                TimelineEntry(startMs, type, subjectId, subjectName, colorHex) + resumed, activity)
        }
    }

    /** Records [secs] of [type] on [date], after the day's last recorded change (ending by now today), else before its first. */
    @JvmStatic
    fun recordSession(activity: MainActivity, date: String, secs: Long, type: String, subjectId: String?, subjectName: String?, colorHex: String?) {
        val dayStart = dayFormat.parse(date)!!.time
        // The end is capped at now for today, but kept at least secs after dayStart so the session
        // always fits. For example, at 00:10 with 3600 s the end becomes 01:00.
        val dayEnd = minOf(dayStart + 86_400_000L, System.currentTimeMillis()).coerceAtLeast(dayStart + secs * 1000)
        val day = getTimeline(activity).filter { it.timestamp in dayStart until dayEnd }
        val last = day.lastOrNull()?.timestamp ?: dayStart
        // With no change that day, last is dayStart and always fits, so first() is only reached on
        // a non-empty day.
        val start = (if (last + secs * 1000 <= dayEnd) last else day.first().timestamp - secs * 1000).coerceAtLeast(dayStart)
        recordSessionRange(activity, start, start + secs * 1000, type, subjectId, subjectName, colorHex)
    }

    @JvmStatic
    fun recordSessionSimple(activity: MainActivity, date: String, secs: Long, type: String) =
        recordSession(activity, date, secs, type, null, null, null)

    /** Takes [secs] off [date]'s finished focus (or break) blocks, latest first, [subjectId]'s before the others. */
    @JvmStatic
    fun adjustBlocks(activity: MainActivity, date: String, secs: Long, isBreak: Boolean, subjectId: String?) {
        synchronized(this) {
            // The running block is never trimmed. false sorts first, so [subjectId]'s blocks come
            // first, then later starts first.
            val blocks = blocksFor(activity, date).let { if (isBreak) it.second else it.first }.filter { !it.running }
                .sortedWith(compareBy<BlockInfo> { subjectId != null && it.subjectId != subjectId }.thenByDescending { it.startMs })
            val timeline = getTimeline(activity).toMutableList()
            // Milliseconds, to match the block bounds.
            var remaining = secs * 1000
            for (block in blocks) {
                if (remaining <= 0) break
                val take = minOf(remaining, block.endMs - block.startMs)
                remaining -= take
                // A whole block has its start entry turned IDLE. A part is cut from its end with
                // an IDLE, for example 15 minutes off 10:00 to 11:00 adds IDLE at 10:45. A block
                // clipped at midnight has no entry at its start, so it is cut the same way.
                val i = timeline.indexOfLast { it.timestamp == block.startMs && it.state != "IDLE" }
                if (take == block.endMs - block.startMs && i >= 0) timeline[i] = TimelineEntry(block.startMs, "IDLE")
                else timeline.add(TimelineEntry(block.endMs - take, "IDLE"))
            }
            // saveTimeline sorts, so IDLE entries appended out of order land in place.
            saveTimeline(timeline, activity)
        }
    }

    /** Sets [date]'s recorded focus (or break) time to [secs]: adds the missing time or takes off the excess. */
    @JvmStatic
    fun adjustDailyFocus(activity: MainActivity, date: String, secs: Long, isBreak: Boolean, subjectId: String?, subjectName: String?, colorHex: String?) {
        // The running block is left out, so live time is never counted or trimmed here.
        val current = blocksFor(activity, date).let { if (isBreak) it.second else it.first }.filter { !it.running }.sumOf { it.secs }
        // Added time is marked MANUAL_*. An equal total changes nothing.
        if (secs > current) recordSession(activity, date, secs - current, if (isBreak) "MANUAL_BREAK" else "MANUAL_FOCUS", subjectId, subjectName, colorHex)
        else if (secs < current) adjustBlocks(activity, date, current - secs, isBreak, subjectId)
    }

    /**
     * Recomputes [dateStr]'s per-subject study time (`daily_subject_durations_json`, seconds) from the
     * focus blocks recorded that day, and moves the subjects' totals (`subject_durations_json`)
     * by the change.
     */
    @JvmStatic
    fun updateDailySubjectDurations(context: Context, dateStr: String) {
        val prefs = prefs(context)
        // Unreadable JSON is treated as empty.
        val daily = try { JSONObject(prefs.getString("daily_subject_durations_json", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        val totals = try { JSONObject(prefs.getString("subject_durations_json", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        val old = daily.optJSONObject(dateStr) ?: JSONObject()
        val day = JSONObject()
        // Blocks without a subject count under "general". The running block counts up to now.
        blocksFor(context, dateStr).first.forEach { val id = it.subjectId ?: "general"; day.put(id, day.optLong(id) + it.secs) }
        (old.keys().asSequence() + day.keys().asSequence()).toSet().forEach { id ->
            val total = (totals.optLong(id) + day.optLong(id) - old.optLong(id)).coerceAtLeast(0L)
            // For example, a total of 600 s with a day going from 300 s to 100 s becomes 400 s.
            // Totals never drop below zero, and zero totals are removed.
            if (total > 0) totals.put(id, total) else totals.remove(id)
        }
        // The stored day becomes the base for the next diff, so repeated calls do not count the
        // same time twice.
        daily.put(dateStr, day)
        prefs.edit().putString("daily_subject_durations_json", daily.toString()).putString("subject_durations_json", totals.toString()).apply()
    }

    /** A message dialog with one button, which closes it and runs [onAction]; [onDismiss] runs however it closes. */
    @JvmStatic
    fun showInfoDialog(activity: MainActivity, theme: ThemeCoordinator, title: String, message: String, button: String = "OK",
                       cancelable: Boolean = true, onDismiss: () -> Unit = {}, onAction: () -> Any? = {}) {
        val root = LinearLayout(activity)
        val dialog = AnimationUtils.dialog(activity, theme, root)
        dialog.setCancelable(cancelable)
        // onDismiss runs for the button, for Back and for an outside tap.
        dialog.setOnDismissListener { onDismiss() }
        root.addView(TextView(activity).apply { text = title; textSize = 16f; setTextColor(theme.accentColor); typeface = Typeface.DEFAULT_BOLD })
        root.addView(TextView(activity).apply { text = message; textSize = 13f; setTextColor(theme.textColor); setPadding(0, activity.dp(10), 0, activity.dp(14)) })
        root.addView(Button(activity).apply { text = button; setTextColor(Color.WHITE); background = theme.buttonBackground(theme.accentColor); setOnClickListener(DialogDismissClickListener(dialog, { onAction() }, 0)) })
        dialog.show()
    }

    /** [color] at [alpha] (0 to 255). */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Int): Int = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

    /** Shows whether an adjustment also updates the leaderboard's day summary; offered only while the user takes part in the leaderboard. */
    @JvmStatic
    fun styleSummaryToggle(flag: Ref.BooleanRef, button: TextView, theme: ThemeCoordinator, dp: DpToPx) {
        // Hidden while not participating; the flag keeps its value.
        button.visibility = if (FeatureFlags.isLeaderboardParticipating(button.context)) View.VISIBLE else View.GONE
        button.text = (if (flag.element) "☑" else "☐") + " Also update the leaderboard summary"
        button.setTextColor(if (flag.element) Color.WHITE else theme.textColor)
        // When off, the background is the text colour at alpha 25 of 255, about 10 percent.
        button.background = theme.roundedBackground(if (flag.element) theme.accentColor else withAlpha(theme.textColor, 25), dp(12).toFloat())
    }
    // endregion


}
