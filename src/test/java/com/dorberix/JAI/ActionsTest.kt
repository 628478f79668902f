/*
 * Robolectric tests that drive MainActivity as a user would: deleting a day, clearing goals,
 * deleting a subject, study rooms, the timer service's analytics log, planner actions, backup,
 * wallpaper, flip-to-focus, update checks and the time-adjust picker. Each test clears the static
 * timeline and subject caches, grants the notification permission and builds a fresh activity.
 * Helpers find only shown views by exact text, click them and idle the main looper; tests needing
 * the backend start their own StubServer and stop it in finally.
 */
package com.dorberix.JAI

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ui2.ActivityHolder
import app.ui2.FocusTimeline
import app.ui2.SubjectStore
import app.ui2.StudyRoomStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** ActionRunner's kinds, the comparators and the sync-conflict buttons, reached as a user does. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private lateinit var main: MainActivity
    private val context: Context get() = main
    private val prefs get() = main.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        // Cleared before the activity is built so it reads the preferences this test seeds, not
        // values cached by an earlier test.
        FocusTimeline.timelineCache = null
        SubjectStore.cachedSubjects = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun find(root: View, text: String): View? {
        // Only shown views match, so text in a hidden panel or a removed row counts as absent.
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun tap(root: View, text: String) {
        find(root, text)!!.performClick()
        // Idling after each click runs the work the click posted to the main thread.
        idle()
    }

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to ten seconds, idling the main looper between checks.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * A calendar offset days from now with the hour set to 10; minutes and seconds stay as they
     * are now.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset); set(Calendar.HOUR_OF_DAY, 10) }

    @Test
    fun deletingAPastDayRemovesOnlyThatDaysRecords() {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Three days ago is kept and two days ago is the day deleted.
        val (old, gone) = listOf(day(-3), day(-2))
        val goneKey = fmt.format(gone.time)
        val timeline = JSONArray()
        // Each day gets a STUDYING entry and an IDLE one 1,800,000 ms (30 minutes) later.
        for (c in listOf(old, gone)) {
            timeline.put(JSONObject().put("timestamp", c.timeInMillis).put("state", "STUDYING"))
            timeline.put(JSONObject().put("timestamp", c.timeInMillis + 1_800_000).put("state", "IDLE"))
        }
        // Worked numbers: the deleted day holds math 1000 and science 600, so totals of math 3000
        // and science 600 become math 2000 and science 0, which is expected to drop out.
        prefs.edit().putString("focus_timeline_json", timeline.toString()).putLong("${goneKey}_focus_total", 1800)
            .putString("subject_durations_json", """{"math": 3000, "science": 600}""")
            .putString("daily_subject_durations_json", """{"$goneKey": {"math": 1000, "science": 600}, "x": {"math": 2000}}""").commit()
        // Cleared again after seeding so the timeline is read from the new preference.
        FocusTimeline.timelineCache = null
        main.confirmDeleteDay(goneKey, "that day")
        tap(dialog(), "Confirm")
        // Only the kept day's two stamps remain.
        assertEquals(listOf(old.timeInMillis, old.timeInMillis + 1_800_000), FocusTimeline.getTimeline(main).map { it.timestamp })
        assertFalse(prefs.contains("${goneKey}_focus_total"))
        assertEquals("""{"math":2000}""", prefs.getString("subject_durations_json", null))
        assertEquals("""{"x":{"math":2000}}""", prefs.getString("daily_subject_durations_json", null))
        assertEquals("Day records deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearCompletedKeepsTheOpenGoals() {
        val goals = listOf(PlannerGoal(title = "Done one", completed = true), PlannerGoal(title = "Open one"))
        prefs.edit().putString("session_goals_json", JSONArray(goals.map { it.toJson() }).toString()).commit()
        // Tab 1 is the one that lists goals.
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "Clear completed")
        assertEquals(listOf("Open one"), main.loadSessionGoalsFromJson(prefs.getString("session_goals_json", "[]")!!).map { it.title })
        assertTrue(find(main.panelContainer, "Done one") == null && find(main.panelContainer, "Open one") != null)
        assertEquals("Cleared completed goals", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingASubjectHidesItAndMovesItsTimeToGeneral() {
        // A custom subject with 600 seconds in all, 600 of them on day d1, and general at 100;
        // deletion is expected to move both to general, giving 700 and 600.
        prefs.edit().putString("custom_subjects_json", JSONArray().put(JSONObject().put("id", "bio").put("name", "Biology")
            .put("iconEmoji", "🧬").put("colorHex", "#10B981")).toString())
            .putString("subject_durations_json", """{"bio": 600, "general": 100}""")
            .putString("daily_subject_durations_json", """{"d1": {"bio": 600}}""").putString("selected_subject_id", "bio").commit()
        SubjectStore.cachedSubjects = null
        val subject = SubjectStore.loadTags(main).first { it.id == "bio" }
        ActivityHolder(main).confirmDeleteSubject(subject)
        // The positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The subject is expected in the hidden set and gone from the loaded tags; the selection,
        // bio before, falls back to general.
        assertTrue("bio" in SubjectStore.hiddenSubjects(prefs) && SubjectStore.loadTags(main).none { it.id == "bio" })
        assertEquals("""{"general":700}""", prefs.getString("subject_durations_json", null))
        assertEquals("""{"d1":{"general":600}}""", prefs.getString("daily_subject_durations_json", null))
        assertEquals("general", SubjectStore.currentSubject(main).id)
    }

    @Test
    fun aRoomListsItsPartnersSelfAndStudyingFirstAndItsCreatorDeletesIt() {
        val server = StubServer(main)
        try {
            StudyRoomStore.init(main)
            // Sets the logged-in flag directly, without an account.
            FocusTimeline.authPrefs(main).edit().putBoolean("is_logged_in", true).commit()
            var created = false
            StudyRoomStore.createRoom(main, "Night Owls", "General", false, "") { created = true }
            waitFor("the room") { created }
            val code = StudyRoomStore.loadActiveRoom(main)!!.code
            // Two more members post presence, one idle and one studying; with the room's creator
            // the list counts three.
            for ((name, studying) in listOf("Idle Ida" to false, "Busy Ben" to true)) {
                StudyRoomStore.callRpc("update_room_presence", JSONObject().put("p_room_code", code).put("p_user_id", name)
                    .put("p_user_name", name).put("p_is_studying", studying).put("p_current_subject", "").put("p_subject_color", "#ffffff")
                    .put("p_elapsed_seconds", 60))
            }
            main.bottomTabBar.getChildAt(3).performClick()
            tap(main.panelContainer, "Rooms")
            waitFor("partners") { find(main.panelContainer, "Study Partners (3)") != null }
            // The name text's grandparent is taken as the list, and child 1 of each row as its
            // name.
            val list = find(main.panelContainer, "Idle Ida")!!.parent.parent as LinearLayout
            val names = (0 until list.childCount).map { ((list.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
            // The first row is skipped; the expected order puts the studying partner before the
            // idle one.
            assertEquals(listOf("Busy Ben", "Idle Ida"), names.drop(1))

            tap(main.panelContainer, "Delete Room")
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("the deletion") { ShadowToast.getTextOfLatestToast() == "Study room deleted" }
            assertNull(StudyRoomStore.loadActiveRoom(main))
            // The room list is compared with spaces removed, so formatting spaces don't matter.
            assertEquals("[]", StudyRoomStore.callRpc("list_study_rooms", JSONObject().put("p_category", "All")).replace(" ", ""))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theTimerServiceLogsStartPauseResumeAndTheFinishedSession() {
        val service = Robolectric.buildService(TimerService::class.java).create()
        // Delivers every queued service start to the service until none is left, then waits for an
        // analytics log line that begins with the event name and a space.
        fun logged(event: String) {
            while (true) service.withIntent(shadowOf(main.application).nextStartedService ?: break).startCommand(0, 1)
            waitFor(event) { ShadowLog.getLogsForTag("AnalyticsLogger").any { it.msg.startsWith("$event ") } }
        }
        tap(main.panelContainer, "Start")
        logged("timer_started")
        tap(main.panelContainer, "Pause")
        logged("timer_paused")
        tap(main.panelContainer, "Resume")
        logged("timer_resumed")
        val finish = find(main.panelContainer, "Finish")!!
        // Only ACTION_DOWN is sent, so the button stays held; the looper's clock is then moved 100
        // ms past HOLD_TO_END_MS so the hold completes.
        finish.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.HOLD_TO_END_MS + 100))
        logged("timer_completed")
        // One finished session is counted.
        assertEquals(1L, main.getSharedPreferences("studytimer_analytics_prefs", 0).getLong("stats_total_sessions", 0L))
    }

    @Test
    fun aGoalsFocusButtonStartsTheTimerOnItsSubject() {
        // A goal tied to the Science subject.
        prefs.edit().putString("session_goals_json", JSONArray().put(PlannerGoal(title = "Revise", subjectName = "Science").toJson()).toString()).commit()
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "⋯")
        // Focus is expected to open the focus screen, start studying and select Science.
        tap(dialog(), "▶ Focus")
        assertEquals(app.ui2.Screen.FOCUS, main.currentPanel)
        assertEquals(app.ui2.TimerState.STUDYING, main.currentTimerState)
        assertEquals("Science", SubjectStore.currentSubject(main).name)
    }

    @Test
    fun backUpNowTellsItsOutcome() {
        // Signed in by flag only; the backup is expected to ask for a Google sign-in.
        FocusTimeline.authPrefs(main).edit().putBoolean("is_logged_in", true).commit()
        main.showSettingsTab(app.ui2.MainSection.CLOUD)
        tap(main.panelContainer, "Back up now")
        waitFor("the backup's toast") { ShadowToast.getTextOfLatestToast() == "Please sign in with Google first." }
    }

    @Test
    fun aFocusBlockOfTodayOpensFromThePlanner() {
        val now = System.currentTimeMillis()
        // A one-minute Math block: STUDYING two minutes ago, IDLE one minute ago.
        prefs.edit().putString("focus_timeline_json", JSONArray().put(JSONObject().put("timestamp", now - 120_000).put("state", "STUDYING")
            .put("subjectName", "Math")).put(JSONObject().put("timestamp", now - 60_000).put("state", "IDLE")).toString()).commit()
        FocusTimeline.timelineCache = null
        main.bottomTabBar.getChildAt(1).performClick()
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The label joins the two HH:mm times with an en dash, as the planner shows it.
        val block = "${time.format(now - 120_000)}–${time.format(now - 60_000)}"
        tap(main.panelContainer, "$block  Math")
        // The details give the date, the block and its length, with 60 seconds shown as 0h 1m.
        assertTrue(find(dialog(), "${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)}  $block\n0h 1m") != null)
    }

    @Test
    fun theFocusSubjectRowOpensThePickerUnlessALectureRuns() {
        // The click target is the row holding the label, not the label itself.
        val subjectRow = find(main.panelContainer, "📖 General ▾")!!.parent as View
        subjectRow.performClick()
        assertTrue(find(dialog(), "Choose a subject") != null)
        // Lecture mode, 600 seconds left and a STUDYING state lock the subject.
        prefs.edit().putString("timer_mode", "LECTURE").putLong("focus_remaining_secs", 600L).putString("timerState", "STUDYING").commit()
        idle()
        subjectRow.performClick()
        assertEquals("Subject tag is locked to the scheduled class", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPickedWallpaperShowsInAPreviewWhoseApplySetsIt() {
        val picked = java.io.File(main.cacheDir, "pick.png")
        // Writes a real 4×4 PNG so the picker has an image to open.
        picked.outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        MainActivity.onCustomWallpaperPicked(main, android.net.Uri.fromFile(picked))
        waitFor("the preview") { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(dialog(), "Apply")
        assertEquals("STATIC", app.ui2.WallpaperManager.getWallpaperType(main))
        // A file that doesn't exist must end in a toast instead of a preview.
        MainActivity.onCustomWallpaperPicked(main, android.net.Uri.fromFile(java.io.File(main.cacheDir, "gone.png")))
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Could not open selected image" }
    }

    @Test
    fun theFocusMenuTurnsFlipToFocusOnOnceConfirmed() {
        tap(main.panelContainer, "Menu")
        tap(dialog(), "Flip to focus")
        // Kept so the test can check that the confirmation closed after Turn on.
        val confirm = ShadowDialog.getLatestDialog()
        tap(dialog(), "Turn on")
        assertTrue(prefs.getBoolean("flip_to_focus_enabled", false))
        assertFalse(confirm.isShowing)
    }

    @Test
    fun aManualUpdateCheckShowsItsWaitingNoteUntilTheAnswer() {
        val server = StubServer(main)
        try {
            main.showOverflowMenu()
            // The server holds its answer until the note is read: an answer that came before the check's
            // coroutine suspended would close the note within the tap.
            server.pause()
            // The tap starts the check; the note must be showing before the server is resumed.
            find(dialog(), "⬆️ Check for updates")!!.performClick()
            val note = ShadowDialog.getLatestDialog()
            assertNotNull(find(dialog(), "Checking for updates…"))
            server.resume()
            // Waits up to 400 rounds of 25 ms for the note to close once the answer arrives.
            repeat(400) { if (note.isShowing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
            assertFalse(note.isShowing)
            assertEquals(main.getString(R.string.m3_no_update_found), ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theTimeAdjustSubjectPickerTagsThePickedSubject() {
        // The first subject is the default tag; the last is the one to pick.
        val (first, subject) = SubjectStore.loadTags(main).let { it.first() to it.last() }
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "⏱️ Adjust time")
        val adjust = dialog()
        tap(adjust, "Subject Tag: ${first.iconEmoji} ${first.name}")
        val picker = ShadowDialog.getLatestDialog()
        tap(dialog(), "${subject.iconEmoji} ${subject.name}")
        // Picking closes the picker and updates the adjust dialog's tag row in place.
        assertFalse(picker.isShowing)
        assertNotNull(find(adjust, "Subject Tag: ${subject.iconEmoji} ${subject.name}"))
    }
}
