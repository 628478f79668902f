/*
 * Tests the statistics side of the main screen: a 28-day snapshot computed from per-day preference
 * keys, the overview cards and their detail dialogs, the heatmap and its day view, and exam
 * countdowns. It also covers report export, the overflow menu, and profile, leaderboard and
 * cloud-restore flows that use StubServer. Each test seeds SharedPreferences or the stores
 * directly, builds MainActivity, then finds views by text prefix or exact content description and
 * clicks them. The main looper is idled after each tap so posted work runs before the assertions.
 * Tests using StubServer create it before building the activity and stop it in finally.
 */
package com.dorberix.JAI

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.widget.EditText
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.emoji2.text.PlannerStore
import app.ui2.ExamCountdown
import app.ui2.FocusTimeline
import app.ui2.HeatmapView
import app.ui2.Screen
import app.ui2.SubjectStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("StudyTimerPrefs", 0)
    /**
     * Builds the day key for daysAgo days before now, using the same format the snapshot uses, so
     * seeded keys line up with its days; 0 is today.
     */
    private fun key(daysAgo: Int) = StatsSnapshot.KEY_FORMAT.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.time)

    /**
     * A view matches when its content description equals prefix exactly or its text starts with
     * it. The search is depth-first with parents first, so a short prefix can hit an earlier view.
     */
    private fun find(view: View, prefix: String): View? = when {
        view.contentDescription == prefix || view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    private fun tap(main: MainActivity, prefix: String) {
        find(main.window.decorView, prefix)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogText(): String {
        // The `as` cast throws if the latest dialog is not an AlertDialog; only the message text
        // is read.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun openStats(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main, "Stats")
        return main
    }

    @Test
    fun snapshotTotalsActiveDaysBestDayGoalsAndWeeks() {
        // Seeds 1800 s today, 5400 s yesterday and 3600 s eight days ago, when that day had its
        // own 7200 s goal. Expected: 28 keys, total 10800, three active days, best day 5400. Only
        // yesterday meets a goal, because day 8 misses its own 7200. Week 0 is 1800 + 5400 = 7200
        // and week 1 is day 8's 3600.
        prefs.edit().putLong("daily_goal_secs", 3600L)
            .putLong("${key(0)}_focus_total", 1800L)
            .putLong("${key(1)}_focus_total", 5400L)
            .putLong("${key(8)}_focus_total", 3600L).putLong("${key(8)}_goal_secs", 7200L).apply()
        // The average session comes from these analytics totals, not from the day keys: 6000 / 4 =
        // 1500.
        context.getSharedPreferences("studytimer_analytics_prefs", 0).edit().putLong("stats_total_sessions", 4L).putLong("stats_total_study_secs", 6000L).apply()
        SubjectStore.recordSubjectTime(600L, context, "math", key(1))
        // The 300 s recorded 40 days back with no subject must not appear, leaving only math's 600
        // s.
        SubjectStore.recordSubjectTime(300L, context, null, key(40))
        val snap = StatsSnapshot.compute(context)
        assertEquals(28, snap.dayKeys.size)
        assertEquals(key(0), snap.dayKeys[snap.todayIndex])
        assertEquals(10800L, snap.totalSecs)
        assertEquals(3, snap.activeDays)
        assertEquals(5400L, snap.bestDaySecs)
        assertEquals(1, snap.goalHitDays)
        assertEquals(7200L, snap.weekSecs(0))
        assertEquals(3600L, snap.weekSecs(1))
        assertEquals(1500L, snap.avgSessionSecs)
        assertEquals(mapOf("math" to 600L), snap.subjectSecs)
    }

    @Test
    fun overviewCardsOpenTheirDetailDialogs() {
        // 4000 s on one day, two days back, gives 1 of 28 active days. It shows as 1h 6m (66 whole
        // minutes) in the best-day and this-week dialogs, and the test expects no day to count as
        // a goal hit.
        prefs.edit().putLong("${key(2)}_focus_total", 4000L).apply()
        val main = openStats()
        assertEquals(Screen.STATS, main.currentPanel)
        tap(main, "📅 Active days: 1/28")
        assertTrue(dialogText().startsWith("You studied on 1 of the last 28 days."))
        tap(main, "🏆 Best day")
        assertTrue(dialogText().contains("1h 6m"))
        tap(main, "🎯 Goal success")
        assertTrue(dialogText().startsWith("0 of 28 days"))
        tap(main, "⏱️ Average session")
        assertTrue(dialogText().startsWith("Sessions: 0"))
        tap(main, "📈 This week")
        assertTrue(dialogText().contains("1h 6m"))
    }

    @Test
    fun averageSessionShowsTheSessionsTheTimerCounted() {
        // Where TimerCompleteCoroutine counts each finished session.
        context.getSharedPreferences("studytimer_analytics_prefs", 0).edit().putLong("stats_total_sessions", 2L).putLong("stats_total_study_secs", 3000L).apply()
        val main = openStats()
        // 3000 s over 2 sessions is 1500 s, which the card shows as 0h 25m.
        tap(main, "⏱️ Average session: 0h 25m")
        assertTrue(dialogText().startsWith("Sessions: 2"))
    }

    @Test
    fun heatmapDayTapShowsThatDay() {
        prefs.edit().putLong("${key(0)}_focus_total", 3600L).apply()
        SubjectStore.recordSubjectTime(900L, context, "science", key(0))
        val main = openStats()
        tap(main, "🔥 Study heatmap")
        assertEquals(Screen.HEATMAP, main.currentPanel)
        shadowOf(Looper.getMainLooper()).idle()
        // The heatmap is searched for inside the panel view cached under the HEATMAP name.
        val heatmap = main.tabPageCache[Screen.HEATMAP.name]!!.let { findHeatmap(it)!! }
        val x = heatmap.measuredWidth - 2f
        // Rows run Monday first: DAY_OF_WEEK is 2 for Monday, giving (2 + 5) % 7 = 0, and 1 for
        // Sunday, giving 6. The touch lands 2 px inside the last column and 2 px below the top of
        // today's row.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        val y = today * heatmap.measuredHeight / 7f + 2f
        heatmap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // The touch supplies the cell's coordinates before the click. The day view must then list
        // 3600 s as 1h 0m and science's 900 s as 0h 15m.
        heatmap.performClick()
        listOf("Focus: 1h 0m", "Goal: 2h 0m", "🔬 Science: 0h 15m").forEach { assertTrue(it, find(main.window.decorView, it) != null) }
    }

    private fun findHeatmap(view: View): HeatmapView? = view as? HeatmapView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findHeatmap(g.getChildAt(it)) } }

    @Test
    fun timelineTabShowsExamCountdowns() {
        // The target is ten days from now, so the exam's row must read 10 days to go.
        val inTenDays = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 10) }.timeInMillis
        PlannerStore.saveExamCountdowns(context, listOf(ExamCountdown("e1", "Physics final", "2030-01-01", inTenDays, null, null, null)))
        val main = openStats()
        tap(main, "Timeline")
        assertTrue((find(main.window.decorView, "🎓 Physics final") as TextView).text.contains("10 days to go"))
    }

    @Test
    fun countdownBreakdownSplitsMonthsDaysHoursAndMinutes() {
        // set() leaves the milliseconds field alone and the exam is a clone, so both share it and
        // the gap is exact. January has 21 days left after the 10th, plus 28 in February 2026 and
        // 12 in March, giving 61 days. Jan 10 08:00 plus 2 months, 2 days, 1 h and 30 min is Mar
        // 12 09:30.
        val now = Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 10, 8, 0, 0) }
        val exam = (now.clone() as Calendar).apply { set(2026, Calendar.MARCH, 12, 9, 30, 0) }
        val left = PlannerStore.countdownTo(exam.timeInMillis, now.timeInMillis)
        assertFalse(left.isPast)
        assertEquals(61L, left.totalDays)
        assertEquals(listOf(2L, 2L, 1L, 30L), listOf(left.monthsPart, left.daysPart, left.hoursPart, left.minsPart))
        assertEquals("61 days to go", left.mainHeadline)
        assertEquals("2 months, 2 days, 1 hour, 30 minutes", left.readableSubtitle)
        // One hour before now is still today but already past; three whole days before gives
        // daysAgo 3.
        val sameDay = PlannerStore.countdownTo(now.timeInMillis - 3_600_000L, now.timeInMillis)
        assertTrue(sameDay.isToday && sameDay.isPast)
        val past = PlannerStore.countdownTo(now.timeInMillis - 3 * 86_400_000L, now.timeInMillis)
        assertEquals(3L, past.daysAgo)
        assertEquals("3 days ago", past.mainHeadline)
    }

    @Test
    fun overflowMenuOpensTheGuideAndThisPanelsSettings() {
        val main = openStats()
        tap(main, "More options")
        // The overflow menu opens as its own dialog, so its choices are looked up in the latest
        // dialog.
        find(ShadowDialog.getLatestDialog().window!!.decorView, "📖 App guide")!!.performClick()
        val guide = ShadowDialog.getLatestDialog()
        find(guide.window!!.decorView, "Got it")!!.performClick()
        // Got it must both record the guide as seen and close it.
        assertTrue(prefs.getBoolean("has_seen_app_guide", false))
        assertFalse(guide.isShowing)
        tap(main, "More options")
        find(ShadowDialog.getLatestDialog().window!!.decorView, "⚙️ Settings")!!.performClick()
        assertEquals(Screen.SETTINGS, main.currentPanel)
        // Settings reached from the Stats panel's menu opens on the analytics section.
        assertEquals(app.ui2.MainSection.ANALYTICS, main.currentSettingsTab)
    }

    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tapIn(dialog: android.app.Dialog, prefix: String) {
        find(dialog.window!!.decorView, prefix)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun examCountdownIsCreatedThenEditedById() {
        val main = openStats()
        tap(main, "Timeline")
        tap(main, "➕ Add exam countdown")
        val dialog = ShadowDialog.getLatestDialog()
        tapIn(dialog, "Create countdown")
        // An empty title is refused with a toast, the dialog stays open and nothing is saved.
        assertEquals("Please enter an exam title", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing && PlannerStore.loadExamCountdowns(context).isEmpty())
        editTexts(dialog.window!!.decorView)[0].setText("Chemistry mock")
        // The date button's picker sets the exam day, at 09:00.
        tapIn(dialog, "Exam Date")
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // Calendar months start at 0, so 4 is May. The expected time is compared in whole seconds
        // because its Calendar keeps the current milliseconds.
        picker.updateDate(2031, 4, 20)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tapIn(dialog, "Create countdown")
        val exam = PlannerStore.loadExamCountdowns(context).single()
        assertEquals("Chemistry mock", exam.title)
        assertEquals(Calendar.getInstance().apply { set(2031, 4, 20, 9, 0, 0) }.timeInMillis / 1000, exam.targetTimestampMs / 1000)
        assertFalse(dialog.isShowing)
        tap(main, "🎓 Chemistry mock")
        val edit = ShadowDialog.getLatestDialog()
        editTexts(edit.window!!.decorView)[0].setText("Chemistry final")
        tapIn(edit, "Save changes")
        // Saving edits the same countdown by id rather than adding another, and its row still
        // shows the target date string.
        assertEquals(listOf(exam.id to "Chemistry final"), PlannerStore.loadExamCountdowns(context).map { it.id to it.title })
        assertTrue((find(main.window.decorView, "🎓 Chemistry final") as TextView).text.contains(exam.targetDateStr))
    }

    @Test
    fun reportIsSavedAndSharedAsAnImage() {
        prefs.edit().putLong("${key(0)}_focus_total", 1800L).apply()
        val main = openStats()
        tap(main, "📤 Export report")
        val sheet = ShadowDialog.getLatestDialog()
        // The format buttons mark the one picked (MultiActionClickListener 12).
        tapIn(sheet, "📄 PDF")
        assertNotNull(find(sheet.window!!.decorView, "📄 PDF")!!.background)
        assertNull(find(sheet.window!!.decorView, "🖼️ Image")!!.background)
        tapIn(sheet, "🖼️ Image")
        tapIn(sheet, "Save & share")
        // The started activity is a chooser, and the share intent itself sits in its EXTRA_INTENT.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertEquals("StudyTimer — Weekly Report", share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The last MediaStore insert is the saved file. Its display name must match the pattern,
        // with an eight-digit group and a four-digit group, ending in .png.
        val saved = shadowOf(context.contentResolver).insertStatements.last().contentValues
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("StudyReport_Weekly_\\d{8}_\\d{4}\\.png")))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun profileIsPreviewedThenSubmitted() {
        // Created first so the backend_url setting is written before the activity is built;
        // finally stops the process even when an assertion fails.
        val server = StubServer(context)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.showSettingsTab(app.ui2.MainSection.PROFILE)
            val fields = editTexts(main.panelContainer)
            fields.first { it.hint == "Display name" }.setText("Ada")
            fields.first { it.hint == "Bio" }.setText("Slow and steady")
            // Fields are told apart by hint, with the focus-track field matched by hint prefix.
            fields.first { it.hint.startsWith("Focus track") }.setText("JEE")
            tap(main, "Save Profile Changes")
            val preview = ShadowDialog.getLatestDialog()
            assertTrue(find(preview.window!!.decorView, "Focus Track: JEE") != null)
            tapIn(preview, "✓ Submit Profile")
            // The toast is polled for rather than expected at once, since it only appears after
            // the submit completes.
            waitFor { ShadowToast.getTextOfLatestToast() == "Profile saved" }
            assertEquals("Profile saved", ShadowToast.getTextOfLatestToast())
            assertEquals("Ada", prefs.getString("custom_display_name", null))
            // A successful submit must remove the profile draft key.
            assertFalse(prefs.contains("__draft_profile_name__"))
            // Settings › Profile comes back with the saved profile.
            main.showSettingsTab(app.ui2.MainSection.PROFILE)
            assertEquals(listOf("Ada", "Slow and steady", "JEE"), editTexts(main.panelContainer).map { it.text.toString() })
        } finally {
            server.stop()
        }
    }

    /**
     * Checks condition every 50 ms for up to 10 s and idles the main looper between checks so
     * posted callbacks run. On timeout it returns silently, leaving the next assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * commit writes synchronously, so the signed-in state for user u1 is in place before any
     * activity is built.
     */
    private fun signIn() = app.ui2.FocusTimeline.authPrefs(context).edit().putBoolean("is_logged_in", true).putString("user_id", "u1").commit()

    @Test
    fun ownLeaderboardRowShowsTheProfilePhoto() {
        val server = StubServer(context)
        try {
            signIn()
            prefs.edit().putString("custom_display_name", "Lin")
                .putString("daily_subject_durations_json", org.json.JSONObject().put(key(0), org.json.JSONObject().put("math", 1800L)).toString()).commit()
            java.io.File(context.filesDir, "profile_avatar.jpg").writeBytes(byteArrayOf(1, 2, 3))
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.bottomTabBar.getChildAt(3).performClick()
            // Finds the first ViewGroup with exactly two children, a TextView followed by an
            // ImageView: the row's initial and photo.
            fun avatar(view: View): ViewGroup? = (view as? ViewGroup)?.let { g ->
                g.takeIf { it.childCount == 2 && it.getChildAt(0) is TextView && it.getChildAt(1) is android.widget.ImageView }
                    ?: (0 until g.childCount).firstNotNullOfOrNull { avatar(g.getChildAt(it)) }
            }
            waitFor { avatar(main.window.decorView)?.getChildAt(1)?.isShown == true }
            assertTrue(avatar(main.window.decorView)!!.getChildAt(1).isShown)
            val initial = avatar(main.window.decorView)!!.getChildAt(0) as TextView
            assertEquals("L", initial.text.toString())
            // With a photo file present, the photo must be shown and the initial L built but
            // hidden.
            assertFalse(initial.isShown)
        } finally {
            server.stop()
        }
    }

    @Test
    fun cloudBackupIsRestoredFromTheCloudTab() {
        val server = StubServer(context)
        try {
            signIn()
            // The backup's timestamp is set one day ahead of now.
            val stamp = System.currentTimeMillis() + 86_400_000L
            val backup = app.ui2.BackupRestorer(context).export(stamp)
            // Adds a String preference restore_marker with value cloud to the export, so reading
            // it locally after restore shows the cloud copy was applied.
            backup.getJSONObject("preferences").put("restore_marker", org.json.JSONObject().put("t", "String").put("v", "cloud"))
            // Stores the record on the server through the app's own rpc call, under the signed-in
            // user u1.
            CloudSyncManager.rpc(context, "put_cloud_record", org.json.JSONObject().put("p_user_id", "u1").put("p_data", backup).put("p_last_modified_timestamp", stamp))
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.showSettingsTab(app.ui2.MainSection.CLOUD)
            tap(main, "Restore cloud backup")
            waitFor { ShadowToast.getTextOfLatestToast() == "Cloud backup restored successfully!" }
            assertEquals("Cloud backup restored successfully!", ShadowToast.getTextOfLatestToast())
            assertEquals("cloud", prefs.getString("restore_marker", null))
        } finally {
            server.stop()
        }
    }

    @Test
    fun anIntervalOfAHeatmapDayOpensItsActions() {
        // Cleared so the timeline saved next is what gets read, not a cached one.
        FocusTimeline.timelineCache = null
        val dayStart = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // A FOCUS entry at midnight followed by IDLE one minute later makes a single 00:00–00:01
        // focus interval today.
        FocusTimeline.saveTimeline(listOf(TimelineEntry(dayStart, "FOCUS"), TimelineEntry(dayStart + 60_000L, "IDLE")), context)
        val main = openStats()
        tap(main, "🔥 Study heatmap")
        val map = findHeatmap(main.window.decorView)!!
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.measuredWidth - 2f, today * map.measuredHeight / 7f + 2f, 0))
        map.performClick()
        tap(main, "00:00–00:01  General Focus")
        tapIn(ShadowDialog.getLatestDialog(), "🗑 Delete interval")
        // After the delete, today's blocks are empty, the heatmap panel stays open and the
        // interval row is gone.
        assertTrue(FocusTimeline.blocksFor(main, StatsSnapshot.KEY_FORMAT.format(Date())).first.isEmpty())
        assertEquals(Screen.HEATMAP, main.currentPanel)
        assertNull(find(main.window.decorView, "00:00–00:01"))
    }

    @Test
    fun deletingTheSelectedTopicFromItsMenuSelectsAllTopics() {
        listOf("Algebra", "Geometry").forEach { SubjectStore.addTopic(context, "math", it) }
        val main = openStats()
        tap(main, "📐 Math")
        tap(main, "Algebra")
        find(main.window.decorView, "Algebra")!!.performLongClick()
        // Item 1 of the chip's long-press menu deletes the topic. Deleting the selected one moves
        // the selection to All topics, which alone then has a background.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        assertEquals(listOf("Geometry"), SubjectStore.topics(main, "math"))
        assertTrue(find(main.window.decorView, "All topics")!!.background != null && find(main.window.decorView, "Geometry")!!.background == null)
    }
}
