/*
 * Drives MainActivity through its tabs and dialogs against StudyTimerPrefs seeded from the
 * application context. find matches an exact content description or the start of a TextView's
 * text. tap and tapInDialog click the first match in the activity or in the latest dialog. The
 * tests cover back-press handling through the registered BackPressCallback, planner edits, timer
 * presets, exam removal, the stats calendar, subject sheets and the head-to-head dialog.
 */
package com.dorberix.JAI

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.emoji2.text.PlannerStore
import app.ui2.BackPressCallback
import app.ui2.ExamCountdown
import app.ui2.LeaderboardView
import app.ui2.Period
import app.ui2.Screen
import app.ui2.SubjectStore
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("StudyTimerPrefs", 0)
    /**
     * Formatted with Locale.US so it matches the date prefix of keys such as
     * "2024-03-05_focus_total".
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Depth-first, returning the first view in tree order whether or not it is shown.
     */
    private fun find(view: View, prefix: String): View? = when {
        view.contentDescription == prefix || view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    /**
     * Throws if nothing matches, which fails the test.
     */
    private fun tap(main: MainActivity, prefix: String) = find(main.window.decorView, prefix)!!.performClick()

    /**
     * The default is evaluated on each call, so it is always the dialog that is latest at that
     * moment.
     */
    private fun tapInDialog(prefix: String, dialog: Dialog = ShadowDialog.getLatestDialog()) = find(dialog.window!!.decorView, prefix)!!.performClick()

    private fun open(tab: String): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { tap(it, tab) }

    /**
     * Reads the dispatcher's private callback list by reflection. single() fails unless exactly
     * one BackPressCallback is registered.
     */
    private fun backCallback(main: MainActivity): BackPressCallback {
        val field = main.onBackPressedDispatcher.javaClass.getDeclaredField("mOnBackPressedCallbacks").apply { isAccessible = true }
        return (field.get(main.onBackPressedDispatcher) as Iterable<*>).filterIsInstance<OnBackPressedCallback>()
            .filterIsInstance<BackPressCallback>().single()
    }

    @Test
    fun backFromTheHeatmapGoesToStatsAndExitsOnlyOnASecondPressWithinTwoSeconds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Back goes from HEATMAP to STATS and then to FOCUS. The third press, at FOCUS, only shows
        // the exit hint.
        main.navigateToPanel(Screen.HEATMAP)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.STATS, main.currentPanel)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.FOCUS, main.currentPanel)

        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(main.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast())
        // Two seconds pass: the next press only shows the hint again and opens a new window.
        backCallback(main).lastBackPressTime -= 2000
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theFocusTabLeavesTheHeatmapOpenedFromTheFocusMenu() {
        val main = open("Menu")
        tapInDialog("Heatmap")
        tap(main, "Focus")
        assertEquals(Screen.FOCUS, main.currentPanel)
    }

    @Test
    fun weekPlanPutsAGoalOnTheTappedDay() {
        // commit() writes at once, so the goal is stored before the activity is built.
        prefs.edit().putString("session_goals_json", JSONArray().put(PlannerGoal(id = "g1", title = "Read").toJson()).toString()).commit()
        val main = open("Planner")
        tap(main, "▦ Week plan")
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        // The week plan labels each cell with the goal and the day as "EEE d" in the default
        // locale, here for tomorrow.
        tapInDialog("Read on ${SimpleDateFormat("EEE d", Locale.getDefault()).format(tomorrow.time)}")
        val goal = main.loadSessionGoalsFromJson(prefs.getString("session_goals_json", "[]")!!).single()
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.time), goal.targetDate)
    }

    @Test
    fun aGoalIsTakenOffYesterdaysList() {
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        // Yesterday's list holds two goals: a (Maths, not completed) and b (Essay, completed).
        prefs.edit().putString("${yesterday}_planner_snapshot", JSONArray()
            .put(JSONObject().put("goalId", "a").put("title", "Maths"))
            .put(JSONObject().put("goalId", "b").put("title", "Essay").put("completed", true)).toString()).commit()
        val main = open("Planner")
        tap(main, "↩ Yesterday")
        // The first ✕ in tree order removes Maths, then tapping "☑ Essay" clears its tick before
        // Save.
        tapInDialog("✕")
        tapInDialog("☑ Essay")
        tapInDialog("Save")
        val kept = JSONArray(prefs.getString("${yesterday}_planner_snapshot", null))
        assertEquals(1, kept.length())
        assertEquals("b", kept.getJSONObject(0).getString("goalId"))
        assertFalse(kept.getJSONObject(0).getBoolean("completed"))
    }

    @Test
    fun aPomodoroPresetFromTheModeSheetSetsTheCountdown() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main, "Subject Wise")
        tapInDialog("50 / 10")
        assertEquals("COUNTDOWN", prefs.getString("timer_mode", null))
        assertEquals(10L, prefs.getLong("break_interval_minutes", 0L))
        // 3000 s is the preset's 50 minutes, and the 10 is stored as the break in minutes.
        assertEquals(3000L, main.focusCountdownSecs)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anExamIsRemovedFromTheScheduleScreen() {
        PlannerStore.saveExamCountdowns(RuntimeEnvironment.getApplication(), listOf(ExamCountdown("e1", "Physics", "2030-01-01", System.currentTimeMillis() + 86_400_000L * 10, null, null, null)))
        val main = open("Stats")
        tap(main, "Timeline")
        tap(main, "Manage exams")
        val schedule = ShadowDialog.getLatestDialog()
        tapInDialog("🎓 Physics")
        tapInDialog("Remove countdown")
        assertTrue(PlannerStore.loadExamCountdowns(main).isEmpty())
        assertEquals("Exam countdown removed", ShadowToast.getTextOfLatestToast())
        // Removing the countdown also closes the schedule dialog it was opened from.
        assertFalse(schedule.isShowing)
    }

    @Test
    fun theStatsCalendarStepsBackTodayReturnsAndADayShowsItsSubjects() {
        // 1800 s (30 minutes) is both today's total and the first built-in subject's time, so that
        // subject gets 100%.
        prefs.edit().putLong("${today}_focus_total", 1800L).commit()
        SubjectStore.recordSubjectTime(1800L, RuntimeEnvironment.getApplication(), SubjectStore.builtInSubjects(RuntimeEnvironment.getApplication()).first().id, today)
        val main = open("Stats")
        tap(main, "Timeline")
        val month = Calendar.getInstance().get(Calendar.MONTH)
        tap(main, "‹")
        // The month before, wrapping January (0) back to December (11).
        assertEquals((month + 11) % 12, main.calendarMonth)
        tap(main, "Today")
        assertEquals(month, main.calendarMonth)
        // Taps today's calendar cell by the text of its day number.
        tap(main, "${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}")
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        val message = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).findViewById<TextView>(android.R.id.message).text
        // The message is also passed as the assertion message, so a failure shows the actual text.
        assertTrue(message.toString(), message.contains("0h 30m (100%)"))
    }

    @Test
    fun aStatsSubjectOpensItsSheetAndItsActionFocusesOnIt() {
        val subject = SubjectStore.builtInSubjects(RuntimeEnvironment.getApplication()).last()
        prefs.edit().putLong("${today}_focus_total", 600L).commit()
        SubjectStore.recordSubjectTime(600L, RuntimeEnvironment.getApplication(), subject.id, today)
        val main = open("Stats")
        (find(main.window.decorView, "${subject.iconEmoji} ${subject.name}  ")!!.parent as View).performClick()
        tapInDialog("Focus on this subject")
        assertEquals(subject.id, SubjectStore.currentSubjectId())
        assertEquals(Screen.FOCUS, main.currentPanel)
    }

    @Test
    fun headToHeadComparesTodaysLocalTimeWithThePeer() {
        // Today's 5400 s (90 min) against the peer's 3600 s (60 min) should read as +30m ahead.
        prefs.edit().putLong("${today}_focus_total", 5400L).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val board = LeaderboardView(main)
        // DAILY makes the comparison use today's local total.
        board.period = Period.DAILY
        board.showProfileDialog(LeaderboardEntry(1, "peer", "Kim", 3600, ""))
        tapInDialog("⚔ Head-to-head")
        assertTrue(find(ShadowDialog.getLatestDialog().window!!.decorView, "You are +30m ahead") != null)
        assertTrue(find(ShadowDialog.getLatestDialog().window!!.decorView, "Unranked") != null)
    }
}
