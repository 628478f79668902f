/*
 * Robolectric tests that drive MainActivity's planner panel, its dialogs and some settings
 * shortcuts by clicking views, then check the results in the "StudyTimerPrefs" preferences, the
 * scheduled alarms and the text on screen. JUnit makes a new instance for each test, so each test
 * gets its own activity and `prefs` from the field initializers. The helpers find views by their
 * exact text, tap them and then idle the main looper so posted work runs before the asserts.
 * dialog() always returns the most recently shown dialog, so each step must act on the dialog the
 * previous tap opened. adjust() calls DialogConfirmListener directly with Ref holders, which tests
 * the time-adjust rules without building that dialog.
 */
package com.dorberix.JAI

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import app.ui2.DashboardController
import app.ui2.DialogConfirmListener
import app.ui2.ExamCountdown
import app.ui2.FocusTimeline
import app.ui2.MainSection
import app.ui2.Screen
import app.ui2.SubjectStore
import app.ui2.parsePlannerSnapshots
import androidx.emoji2.text.PlannerStore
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class PlannerTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the notification
     * permission is granted before `main` below builds the activity.
     */
    init { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS) }
    /**
     * setup() takes the activity through create, start and resume, so the panels and tab bar exist
     * before any test touches them.
     */
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = main.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
    /**
     * Formatted as yyyy-MM-dd in Locale.US to match the date prefix of per-day keys such as
     * "${today}_focus_total" and "${today}_goal_secs".
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Searches depth-first in child order and returns the first view whose whole text equals
     * `text`. A label that has extra characters never matches. Returns null when nothing matches.
     */
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * The visible panel is the first child of panelContainer. Tests call this again after each
     * step instead of keeping the view, so they always read whatever panel is attached at that
     * moment.
     */
    private fun panel(): View = main.panelContainer.getChildAt(0)

    /**
     * After a tap that opens a new dialog this returns the new one. Tests that need an earlier
     * dialog keep it in a local such as `tracker` or `list`.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Unlike find(), this matches any TextView whose text contains `part`, and it returns only
     * whether one exists.
     */
    private fun shows(root: View, part: String): Boolean =
        root is TextView && root.text.contains(part) || root is ViewGroup && (0 until root.childCount).any { shows(root.getChildAt(it), part) }

    /** Taps the row that holds the text (menu rows take the tap, not their labels). */
    private fun tapRow(root: View, text: String) {
        (find(root, text)!!.parent as View).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The assert names the missing text, so a wrong label fails with a readable message instead of
     * a null-pointer error.
     */
    private fun tap(root: View, text: String) {
        val view = find(root, text)
        assertNotNull("no view shows \"$text\"", view)
        view!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Does not idle the looper; the first tap() that follows runs the posted work.
     */
    private fun openPlanner() = main.bottomTabBar.getChildAt(1).performClick()

    /**
     * Returns the first EditText found depth-first, or null if the tree has none.
     */
    private fun input(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }

    /**
     * Polls in real time for up to 10 s, idling the main looper every 20 ms. On timeout it returns
     * quietly, so the caller must assert the condition itself.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /**
     * These static caches outlive one activity. Clearing them before each test makes the timeline
     * and subjects load from this test's preferences.
     */
    @Before
    fun forgetCachedTimeline() {
        FocusTimeline.timelineCache = null
        SubjectStore.cachedSubjects = null
    }

    /**
     * Relies on the order of the editor's EditTexts: index 0 is the title and index 2 the daily
     * minutes, with the note at index 1, as the first test shows. The default "" leaves the target
     * blank.
     */
    private fun addGoal(title: String, minutes: String = "") {
        tap(panel(), "+ Add Goal")
        val edits = ArrayList<EditText>()
        fun collect(v: View) { if (v is EditText) edits.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(dialog().window!!.decorView)
        edits[0].setText(title)
        edits[2].setText(minutes)
        tap(dialog().window!!.decorView, "Save")
    }

    /**
     * The "[]" default makes a store with nothing saved parse to an empty list.
     */
    private fun goals() = main.loadSessionGoalsFromJson(prefs.getString("session_goals_json", "[]")!!)

    @Test
    fun addingAGoalListsItAndKeepsItsNoteAndRepeatDays() {
        openPlanner()
        tap(panel(), "+ Add Goal")
        val root = dialog().window!!.decorView
        val edits = ArrayList<EditText>()
        fun collect(v: View) { if (v is EditText) edits.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(root)
        // Index 1 is the note field; index 2 takes the daily target.
        edits[0].setText("Read chapter 3")
        edits[1].setText("pages 40 to 60")
        // 5000 minutes is more than a day; the assert below expects the stored target to be capped
        // at 1440, the number of minutes in a day.
        edits[2].setText("5000")
        tap(root, "☐ Repeat on days")
        tap(root, "Tue")
        // Tue is picked and then cleared, so only the days picked after "Clear days" remain: Mon
        // and Wed, stored as [1, 3].
        tap(root, "Clear days")
        tap(root, "Mon")
        // A selected day chip is filled with the theme's accent colour.
        assertEquals(main.themeCoordinator.accentColor, (find(root, "Mon")!!.background as GradientDrawable).color!!.defaultColor)
        tap(root, "Wed")
        tap(root, "Save")
        val goal = goals().single()
        assertEquals("pages 40 to 60", goal.note)
        assertEquals(1440, goal.targetMinutes)
        assertEquals(listOf(1, 3), goal.repeatDays)
        assertNotNull(find(panel(), "Read chapter 3"))
        // The panel's counter reads "done of total", here 0 of the 1 new goal.
        assertNotNull(find(panel(), "0 of 1 completed"))
    }

    @Test
    fun theGoalEditorAddsAChapterToItsSubjectAndSelectsIt() {
        openPlanner()
        tap(panel(), "+ Add Goal")
        val editor = dialog().window!!.decorView
        tap(editor, "☐ Target date and subject")
        (find(editor, "Link a subject") as CompoundButton).isChecked = true
        tap(editor, "📐 Math")
        tap(editor, "+ Add chapter")
        // "+ Add chapter" opens a second dialog. Its input is the newest dialog's, while `editor`
        // still points at the goal editor.
        input(dialog().window!!.decorView)!!.setText("Vectors")
        tap(dialog().window!!.decorView, "Add")
        // The new chapter is stored under the subject key "math" and selected at once, which is
        // why its chip takes the accent colour.
        assertEquals(listOf("Vectors"), SubjectStore.topics(main, "math"))
        assertEquals(main.themeCoordinator.accentColor, (find(editor, "Vectors")!!.background as GradientDrawable).color!!.defaultColor)
        tap(editor, "+ Add chapter")
        // Adding the same name again is refused with a toast, and nothing new is stored.
        input(dialog().window!!.decorView)!!.setText("Vectors")
        tap(dialog().window!!.decorView, "Add")
        assertEquals("Chapter already exists", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tickingAGoalPlaysThePressThenMarksItDone() {
        // Saves the goal straight to storage, so the panel draws it when it opens.
        DashboardController(0, main).saveSessionGoals(listOf(PlannerGoal(title = "Essay")))
        openPlanner()
        val check = panel().findViewWithTag<View>("goal_check_${goals().single().id}")
        check.performClick()
        // The click first plays the press animation; the goal is not saved as done yet.
        assertFalse(goals().single().completed)
        // Moving the looper clock on by one second runs the delayed save, and the check mark's
        // scale returns to 1.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(goals().single().completed)
        assertEquals(1f, check.scaleX)
    }

    @Test
    fun aDayOfTheGoalTrackerOpensItsPlan() {
        DashboardController(0, main).saveSessionGoals(listOf(PlannerGoal(title = "Essay", targetDate = today)))
        openPlanner()
        tap(panel(), "📋 Goal tracker")
        val tracker = dialog()
        // Uses the default locale, like the tracker's day cells, so the label matches the cell for
        // today.
        val label = SimpleDateFormat("EEE d", Locale.getDefault()).format(Date())
        tap(tracker.window!!.decorView, label)
        // Tapping a day closes the tracker and opens that day's plan, where an open goal is listed
        // with "○".
        assertFalse(tracker.isShowing)
        assertNotNull(find(dialog().window!!.decorView, "Plan: $label"))
        assertTrue(shows(dialog().window!!.decorView, "○ Essay"))
    }

    @Test
    fun aBlankTitleSavesNothing() {
        openPlanner()
        // A title of only spaces counts as blank, so Save stores nothing.
        addGoal("  ")
        assertTrue(goals().isEmpty())
    }

    @Test
    fun tickingAGoalMarksItDoneAndCancelsItsReminder() {
        val goal = PlannerGoal(title = "Essay", syncToLeaderboard = true)
        // Writes the goal JSON directly, with its reminder flag on, so the panel loads it as it
        // stands.
        prefs.edit().putString("session_goals_json", "[${goal.toJson()}]").apply()
        PlannerStore.scheduleGoalReminder(main, goal)
        val alarms = shadowOf(main.getSystemService(AlarmManager::class.java))
        // Exactly one alarm is scheduled before the tick, so the drop to 0 below shows the tick
        // cancelled it.
        assertEquals(1, alarms.scheduledAlarms.size)
        openPlanner()
        panel().findViewWithTag<View>("goal_check_${goal.id}").performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(goals().single().completed)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals("1 of 1 completed", panel().findViewWithTag<TextView>("planner_completed_text").text)
        // A done goal's title is drawn with the strike-through paint flag.
        assertTrue(panel().findViewWithTag<TextView>("goal_title_${goal.id}").paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Unticking a reminded goal schedules its reminder again.
        panel().findViewWithTag<View>("goal_check_${goal.id}").performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(goals().single().completed)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun aGoalIsDeletedOnlyAfterConfirmingAndEditedInPlace() {
        openPlanner()
        addGoal("Physics", "30")
        val id = goals().single().id
        // A long press on the title opens the goal's menu, and its "Edit" item opens the editor
        // filled with the goal.
        panel().findViewWithTag<View>("goal_title_$id").performLongClick()
        tap(dialog().window!!.decorView, "Edit")
        val editor = dialog().window!!.decorView
        (find(editor, "Physics") as EditText).setText("Physics II")
        tap(editor, "Save")
        assertEquals(listOf("Physics II"), goals().map { it.title })
        // Editing only the title keeps the 30-minute target.
        assertEquals(30, goals().single().targetMinutes)

        // "⋯" opens the goal's actions; the first Delete is cancelled, so the goal must still be
        // there.
        tap(panel(), "⋯")
        tap(dialog().window!!.decorView, "Delete")
        tap(dialog().window!!.decorView, "Cancel")
        assertEquals(1, goals().size)
        tap(panel(), "⋯")
        tap(dialog().window!!.decorView, "Delete")
        tap(dialog().window!!.decorView, "Confirm")
        assertTrue(goals().isEmpty())
        // With the list empty, the panel shows its empty-state hint.
        assertNotNull(find(panel(), "No goals yet: tap + Add Goal"))
    }

    @Test
    fun anEditedGoalKeepsItsIdPlaceAndDoneStateAndLosesAReminderTurnedOff() {
        val done = PlannerGoal(title = "Essay")
        val reminded = PlannerGoal(title = "Maths", syncToLeaderboard = true)
        DashboardController(0, main).saveSessionGoals(listOf(done, reminded))
        PlannerStore.scheduleGoalReminder(main, reminded)
        openPlanner()
        // Ticked on the panel after the list was drawn.
        panel().findViewWithTag<View>("goal_check_${done.id}").performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // The goal was ticked after the list was drawn, and the edit must keep that done state.
        panel().findViewWithTag<View>("goal_title_${done.id}").performLongClick()
        tap(dialog().window!!.decorView, "Edit")
        (find(dialog().window!!.decorView, "Essay") as EditText).setText("Essay draft")
        tap(dialog().window!!.decorView, "Save")
        // The edited goal keeps its place ahead of "Maths" and keeps its id, so it replaces the
        // old entry instead of being added again.
        assertEquals(listOf("Essay draft", "Maths"), goals().map { it.title })
        assertEquals(done.id, goals()[0].id)
        assertTrue(goals()[0].completed)

        panel().findViewWithTag<View>("goal_title_${reminded.id}").performLongClick()
        tap(dialog().window!!.decorView, "Edit")
        // Tapping the ticked label turns the reminder off. Saving must then cancel the alarm
        // scheduled above, leaving none.
        tap(dialog().window!!.decorView, "☑ Remind me and sync to leaderboard")
        tap(dialog().window!!.decorView, "Save")
        assertFalse(goals()[1].syncToLeaderboard)
        assertEquals(0, shadowOf(main.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun aGoalsHistoryShowsTheDaysItWasSaved() {
        openPlanner()
        addGoal("Chemistry")
        tap(panel(), "⋯")
        tap(dialog().window!!.decorView, "History")
        // History rows read "date  ○ open" for a day on which the goal was not done.
        assertNotNull(find(dialog().window!!.decorView, "$today  ○ open"))
    }

    @Test
    fun theDailyGoalStepsByAQuarterHourAndStopsAtFifteenMinutes() {
        // The starting goal is 45 minutes. Each "−" takes off 15: 45 → 30 (1800 s), 30 → 15, and a
        // third tap stays at 15 (900 s).
        prefs.edit().putInt("daily_goal_minutes", 45).apply()
        openPlanner()
        tap(panel(), "−")
        assertEquals(1800L, prefs.getLong("daily_goal_secs", 0))
        // One step writes both the standing goal and today's per-day goal key.
        assertEquals(1800L, prefs.getLong("${today}_goal_secs", 0))
        tap(panel(), "−")
        tap(panel(), "−")
        assertEquals(900L, prefs.getLong("daily_goal_secs", 0))
        assertEquals(15, prefs.getInt("daily_goal_minutes", 0))
        assertNotNull(find(panel(), "0h 15m"))
        // Today's entry in the goal history records the new 900 s.
        assertEquals(900L, PlannerStore.goalHistory(main).single { it.date == today }.goalSecs)
    }

    @Test
    fun aStreakFreezeKeepsYesterdayAndOpensStats() {
        val day = Calendar.getInstance()
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Two days ago holds an hour of focus and yesterday holds none, so the streak shows 0
        // before the freeze.
        day.add(Calendar.DAY_OF_YEAR, -2)
        prefs.edit().putLong("${fmt.format(day.time)}_focus_total", 3600L).apply()
        openPlanner()
        assertNotNull(find(panel(), "🔥 Streak: 0 days"))
        tap(panel(), "❄️ Streak freeze")
        tap(dialog().window!!.decorView, "❄️ Protect yesterday")
        // Protecting yesterday closes the gap, and the test expects a streak of 2 and a switch to
        // the stats panel.
        assertEquals(2, prefs.getInt("current_streak", 0))
        assertEquals(Screen.STATS, main.currentPanel)
    }

    @Test
    fun theCalendarStepsForwardAndOpensADay() {
        // 1500 s is shown as 25m in today's calendar cell.
        prefs.edit().putLong("${today}_focus_total", 1500L).apply()
        openPlanner()
        tap(panel(), "📅 Calendar")
        val calendar = dialog()
        tap(calendar.window!!.decorView, "Next ›")
        tap(calendar.window!!.decorView, "Next ›")
        // After two steps forward the "Next ›" button is gone, so the calendar cannot go further.
        assertNull(find(calendar.window!!.decorView, "Next ›"))
        // A day cell reads "day of month\nfocus". Today's detail shows 0 break and the 2h 0m goal
        // that is used when none is stored.
        tap(calendar.window!!.decorView, "${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}\n25m")
        assertNotNull(find(dialog().window!!.decorView, "Focus: 0h 25m\nBreak: 0h 0m\nGoal: 2h 0m"))
    }

    /**
     * `operation` selects the action as the tests use it: 0 adds, 1 deducts and 2 sets the total.
     * `study` false works on break time instead of focus. The subject is always "math", the same
     * Calendar is given as start and end, and onClick(null) confirms at once. Returns the dialog
     * so a caller can check whether it was dismissed.
     */
    private fun adjust(minutes: String, operation: Int, study: Boolean = true, date: String = today): Dialog {
        val dialog = Dialog(main)
        val start = Calendar.getInstance()
        DialogConfirmListener(EditText(main).apply { setText(minutes) }, Ref.IntRef().apply { element = operation }, main,
            Ref.ObjectRef<String>().apply { element = date }, today, Ref.ObjectRef<SubjectTag?>().apply { element = SubjectTag("math", "Math", "#ff0000", "📐") },
            Ref.BooleanRef().apply { element = study }, prefs, Ref.BooleanRef(), Ref.BooleanRef(), dialog, start, start).onClick(null)
        return dialog
    }

    @Test
    fun adjustingTimeAddsDeductsAndSetsTheDayFromItsTimeline() {
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        // 90 minutes adds 5400 s to yesterday's focus total and to yesterday's "math" entry in the
        // per-day subject map.
        adjust("90", 0, date = yesterday)
        assertEquals(5400L, prefs.getLong("${yesterday}_focus_total", 0))
        assertEquals(5400L, org.json.JSONObject(prefs.getString("daily_subject_durations_json", "{}")!!).getJSONObject(yesterday).getLong("math"))
        // Deducting 30 minutes leaves 3600 s, and the all-time subject total drops by the same
        // amount.
        adjust("30", 1, date = yesterday)
        assertEquals(3600L, prefs.getLong("${yesterday}_focus_total", 0))
        assertEquals(3600L, org.json.JSONObject(prefs.getString("subject_durations_json", "{}")!!).getLong("math"))
        // Setting 20 minutes replaces the total with 1200 s, and the day's timeline blocks are
        // rebuilt to add up to the same 1200 s.
        adjust("20", 2, date = yesterday)
        assertEquals(1200L, prefs.getLong("${yesterday}_focus_total", 0))
        assertEquals(1200L, FocusTimeline.blocksFor(main, yesterday).first.sumOf { it.secs })
        adjust("15", 0, study = false, date = yesterday)
        assertEquals(900L, prefs.getLong("${yesterday}_break_total", 0))
        // Taking 200 minutes (12000 s) from 1200 s stops at 0. The -1 default shows that the key
        // was written as 0, not removed.
        adjust("200", 1, date = yesterday)
        assertEquals(0L, prefs.getLong("${yesterday}_focus_total", -1))
    }

    @Test
    fun adjustingTimeRefusesMoreThanADay() {
        // 1441 minutes is over a day, so nothing is written.
        adjust("1441", 0)
        assertEquals(0L, prefs.getLong("${today}_focus_total", 0))
        prefs.edit().putLong("2020-01-01_break_total", 7200L).apply()
        // 1400 minutes is 84000 s; with the 7200 s of break already on that day it comes to 91200
        // s, more than the 86400 s in a day. The set is refused: no focus key, no timeline, and
        // the dialog stays open.
        val dialog = adjust("1400", 2, date = "2020-01-01")
        assertFalse(prefs.contains("2020-01-01_focus_total"))
        assertTrue(FocusTimeline.getTimeline(main).isEmpty())
        assertFalse(shadowOf(dialog).hasBeenDismissed())
    }

    @Test
    fun aGoalReminderUsesTheRequestCodeItIsCancelledWith() {
        val goal = PlannerGoal(id = "goal-42", title = "Maths", reminderHour = 7, reminderMinute = 30)
        PlannerStore.scheduleGoalReminder(main, goal)
        val alarm = shadowOf(main.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The reminder's request code is 30000 plus the id's non-negative hash mod 500000, so it
        // lies between 30000 and 529999; cancelling must use the same code.
        assertEquals(30000 + ("goal-42".hashCode() and Int.MAX_VALUE) % 500000, shadowOf(alarm.operation).requestCode)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))
        // 07:30 is set in the future, so the alarm is always ahead of now.
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
    }

    @Test
    fun theHistoryPicksADateButNoneAfterToday() {
        // 2700 s is the 45 minutes the week's total should show once that week is picked.
        prefs.edit().putLong("2024-03-05_focus_total", 2700L).apply()
        openPlanner()
        tap(panel(), "🕘 History")
        val history = dialog()
        tap(history.window!!.decorView, "Week")
        // The period title is the middle child of the row that starts with "‹", and tapping it
        // opens a date picker.
        val title = find(history.window!!.decorView, "‹")!!.let { (it.parent as ViewGroup).getChildAt(1) }
        title.performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePicker months start at 0, so 2 is March. 5 Mar 2024 is a Tuesday, and its week is
        // shown as 4 Mar – 10 Mar.
        picker.updateDate(2024, 2, 5)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("4 Mar – 10 Mar", (title as TextView).text.toString())
        assertNotNull(find(history.window!!.decorView, "Total focus: 0h 45m"))
        title.performClick()
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply { updateDate(2099, 0, 1) }
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("4 Mar – 10 Mar", title.text.toString())
    }

    @Test
    fun aGoalDeletedFromTheTrackerLeavesThePlannerAndItsHistory() {
        openPlanner()
        addGoal("Biology")
        addGoal("History")
        val biology = goals().first { it.title == "Biology" }
        // An old snapshot holding only this goal; deleting the goal must remove it from past days
        // too.
        prefs.edit().putString("2020-01-01_planner_snapshot", "[{\"goalId\":\"${biology.id}\",\"title\":\"Biology\"}]").apply()
        tap(panel(), "📋 Goal tracker")
        val tracker = dialog().window!!.decorView
        assertNotNull(find(tracker, "Biology  · · · · · · ○"))
        (find(tracker, "Biology  · · · · · · ○")!!.parent as ViewGroup).getChildAt(1).performClick()
        assertEquals(listOf("History"), goals().map { it.title })
        // The old day's snapshot held only this goal, so its key is removed outright. Today's
        // snapshot is rewritten without it.
        assertFalse(prefs.contains("2020-01-01_planner_snapshot"))
        assertEquals(listOf("History"), parsePlannerSnapshots(prefs.getString("${today}_planner_snapshot", "[]")!!).map { it.title })
        assertNull(find(panel(), "Biology"))
    }

    @Test
    fun aRecordedWeekOpensItsDays() {
        // Eight days back is expected to fall in last week; 5400 s shows as 1h 30m.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -8) }
        prefs.edit().putLong("${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)}_focus_total", 5400L).apply()
        openPlanner()
        tap(panel(), "🏆 Records")
        val week = find(dialog().window!!.decorView, "Last week  1h 30m")
        assertNotNull(week)
        (week!!.parent as ViewGroup).getChildAt(1).performClick()
        val detail = find(dialog().window!!.decorView, "Close")!!.parent as ViewGroup
        // The detail text is one total line followed by one line per day of the week, 8 lines in
        // all. Each day line reads "date   focus / goal".
        val lines = (detail.getChildAt(1) as TextView).text.lines()
        assertEquals("Total: 1h 30m", lines[0])
        assertEquals(8, lines.size)
        assertTrue(lines.contains("${SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(day.time)}   1h 30m / 2h 0m"))
    }

    @Test
    fun yesterdaysGoalsAreTickedAddedAndSaved() {
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))
        // Yesterday's saved plan holds one open goal with a 30-minute target.
        prefs.edit().putString("${yesterday}_planner_snapshot", "[{\"goalId\":\"g1\",\"title\":\"Maths\",\"targetMinutes\":30}]").apply()
        openPlanner()
        tap(panel(), "↩ Yesterday")
        val list = dialog()
        // Tapping the row ticks it in the dialog; nothing is stored until "Save".
        tap(list.window!!.decorView, "☐ Maths  · 30m")
        tap(list.window!!.decorView, "+ Add")
        val add = dialog().window!!.decorView
        fun input(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }
        input(add)!!.setText("Revision")
        tap(add, "Add Goal")
        // A goal added here shows ticked and with a 30m target.
        assertNotNull(find(list.window!!.decorView, "☑ Revision  · 30m"))
        tap(list.window!!.decorView, "Save")
        val saved = parsePlannerSnapshots(prefs.getString("${yesterday}_planner_snapshot", "[]")!!)
        // Save writes both goals back to yesterday's snapshot, in order and marked done.
        assertEquals(listOf("Maths" to true, "Revision" to true), saved.map { it.title to it.completed })
    }

    @Test
    fun theFocusChartKeepsItsDaysFilter() {
        prefs.edit().putLong("${today}_focus_total", 600L).apply()
        openPlanner()
        // The chosen filter is saved, so the chart keeps it.
        tap(panel(), "30d")
        assertEquals(30, prefs.getInt("selected_days_filter", 0))
        // The chart is the third child of the chip row's parent and draws one bar per day, 30
        // here.
        val chart = (find(panel(), "30d")!!.parent.parent as ViewGroup).getChildAt(2) as ViewGroup
        assertEquals(30, chart.childCount)
    }

    @Test
    fun thePlannerOptionsOpenTheTrackerClearCompletedGoalsAndOpenGoalColours() {
        openPlanner()
        addGoal("Essay")
        panel().findViewWithTag<View>("goal_check_${goals().single().id}").performClick()
        // Ticking saves after a delay, so the clock moves on before the menu checks for done
        // goals.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        tap(panel(), "⋮")
        tapRow(dialog().window!!.decorView, "Weekly Goal Tracker")
        // In the tracker a done goal ends with "✓" instead of "○".
        assertNotNull(find(dialog().window!!.decorView, "Essay  · · · · · · ✓"))
        tap(panel(), "⋮")
        tapRow(dialog().window!!.decorView, "Clear Completed Goals")
        assertTrue(goals().isEmpty())
        tap(panel(), "⋮")
        tapRow(dialog().window!!.decorView, "Goal Colors")
        assertNotNull(find(dialog().window!!.decorView, "Goal Colors"))
    }

    @Test
    fun aTrackedGoalShowsItsStoredNoteAndTargetAndOpensItsHistory() {
        // Note and target are stored without the editor, and the detail must show them as saved.
        DashboardController(0, main).saveSessionGoals(listOf(PlannerGoal(title = "Physics", note = "Chapter 4", targetMinutes = 40)))
        openPlanner()
        tap(panel(), "📋 Goal tracker")
        tap(dialog().window!!.decorView, "Physics  · · · · · · ○")
        val detail = dialog().window!!.decorView
        assertNotNull(find(detail, "GOAL DETAILS"))
        assertNotNull(find(detail, "Chapter 4"))
        assertNotNull(find(detail, "Target: 40 min / day"))
        tap(detail, "Goal History")
        assertNotNull(find(dialog().window!!.decorView, "$today  ○ open"))
    }

    @Test
    fun adjustingTimeIsRefusedWhileTimingAndSetsAPickedDaysTotal() {
        // A non-zero accumulated time counts as timing, so the adjust dialog offers "Go to Timer"
        // instead of its controls.
        main.accumulatedStudy = 120L
        openPlanner()
        tap(panel(), "⏱️ Adjust time")
        tap(dialog().window!!.decorView, "Go to Timer")
        assertEquals(Screen.FOCUS, main.currentPanel)
        main.accumulatedStudy = 0L
        openPlanner()
        tap(panel(), "⏱️ Adjust time")
        val adjust = dialog().window!!.decorView
        tap(adjust, "🎯 Set Total")
        // The date row is the parent of the text that starts with "📅"; tapping it opens the date
        // picker.
        fun dateRow(v: View): View? = if (v is TextView && v.text.startsWith("📅")) v.parent as View
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { dateRow(g.getChildAt(it)) } }
        dateRow(adjust)!!.performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply { updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)) }
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        input(adjust)!!.setText("45")
        // The confirm button's label repeats the typed minutes. 45 minutes is stored as 2700 s
        // under the picked day's key.
        tap(adjust, "SET FOCUS TOTAL TO 45m")
        assertEquals(2700L, prefs.getLong("${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)}_focus_total", 0))
    }

    @Test
    fun aGoalsStartButtonMakesItTheTimersTaskUntilItIsCleared() {
        openPlanner()
        addGoal("Maths")
        tap(panel(), "▶")
        // Starting a goal switches to the focus panel after a delay, hence the one-second advance.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(Screen.FOCUS, main.currentPanel)
        openPlanner()
        val clear = (find(panel(), "🎯 Active: Maths")!!.parent as ViewGroup).getChildAt(1)
        // While the timer has not been paused, the clear tap keeps the active goal. After
        // handlePause() the same tap removes the id and the "Active" row.
        clear.performClick()
        assertNotNull(prefs.getString("active_planner_goal_id", null))
        main.handlePause()
        clear.performClick()
        assertNull(prefs.getString("active_planner_goal_id", null))
        assertNull(find(panel(), "🎯 Active: Maths"))
    }

    @Test
    fun theStatsDetailOpensAndTheStudyRhythmCardHides() {
        openPlanner()
        tap(panel(), "📊 Stats detail")
        // The count after "of" is the number of day keys in the stats snapshot, and with no study
        // none of them reached the goal.
        assertTrue(shows(dialog().window!!.decorView, "Goal reached: 0 of ${main.statsSnapshotCache!!.dayKeys.size} days"))
        (find(panel(), "Daily Study Rhythm")!!.parent as ViewGroup).getChildAt(1).performClick()
        assertFalse(prefs.getBoolean("show_focus_pattern", true))
        assertNull(find(panel(), "Daily Study Rhythm"))
    }

    @Test
    fun anExamsDetailCountsDownAndDeletesIt() {
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 40) }
        // An exam 40 days ahead. Its list row pairs the name with the headline countdownTo()
        // builds, so the tap text is worked out the same way.
        PlannerStore.saveExamCountdowns(main, listOf(ExamCountdown("e1", "Finals", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at.time), at.timeInMillis, null, null, "Ch. 1-5")))
        openPlanner()
        tap(panel(), "🎓 Exams")
        tap(dialog().window!!.decorView, "Finals • ${PlannerStore.countdownTo(at.timeInMillis).mainHeadline}")
        val detail = dialog().window!!.decorView
        assertNotNull(find(detail, "DAYS"))
        assertNotNull(find(detail, "Ch. 1-5"))
        tap(detail, "Delete")
        assertTrue(PlannerStore.loadExamCountdowns(main).isEmpty())
    }

    @Test
    fun allDataIsDeletedOnlyAfterTypingDelete() {
        prefs.edit().putLong("2024-01-01_focus_total", 60L).putString("backend_url", "http://127.0.0.1:1").apply()
        main.showSettingsTab(MainSection.CLOUD)
        tap(panel(), "🗑 Delete all data")
        val confirm = dialog().window!!.decorView
        // Lowercase "delete" is refused and the data and dialog stay. " DELETE " is accepted, so
        // spaces around the word are ignored but case is not.
        input(confirm)!!.setText("delete")
        tap(confirm, "Delete everything")
        assertTrue(prefs.contains("2024-01-01_focus_total"))
        assertTrue(dialog().isShowing)
        input(confirm)!!.setText(" DELETE ")
        tap(confirm, "Delete everything")
        // The wipe finishes after the tap returns, so the test polls until the dialog closes.
        waitUntil { !dialog().isShowing }
        assertFalse(dialog().isShowing)
        assertFalse(prefs.contains("2024-01-01_focus_total"))
        // The backend URL setting survives the wipe.
        assertEquals("http://127.0.0.1:1", prefs.getString("backend_url", null))
    }

    @Test
    fun shortcutsOpenThePlannerSettingsAndBackBatterySettingsAndToggleDiagnostics() {
        openPlanner()
        tap(panel(), "⚙")
        // The gear opens settings on the planner section, and its "Open the planner" row returns
        // to the planner panel.
        assertEquals(MainSection.PLANNER, main.currentSettingsTab)
        tapRow(panel(), "Open the planner  ›")
        assertEquals(Screen.PLANNER, main.currentPanel)
        main.showSettingsTab(MainSection.TIMER)
        tap(panel(), "🔋 Keep the timer running in the background")
        tap(dialog().window!!.decorView, "Open settings")
        // "Open settings" starts the system screen that asks to ignore battery optimisations.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(main).nextStartedActivity.action)
        main.showSettingsTab(MainSection.HUB)
        tap(panel(), "✉ Contact support")
        tapRow(dialog().window!!.decorView, "  Include diagnostic info")
        // Tapping the diagnostics row in the support dialog flips its mark to "○".
        assertNotNull(find(dialog().window!!.decorView, "○"))
    }

    @Test
    fun joiningTheLeaderboardTurnsParticipationOn() {
        // Participation starts off; tab index 3 opens the rooms and leaderboard panel with its
        // join button.
        prefs.edit().putBoolean("leaderboard_participating", false).apply()
        main.bottomTabBar.getChildAt(3).performClick()
        tap(panel(), "🏆 Join the leaderboard")
        assertTrue(prefs.getBoolean("leaderboard_participating", false))
    }
}
