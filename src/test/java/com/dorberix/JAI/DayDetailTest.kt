/*
 * Tests the goal history day view and the block time editor, both opened through
 * DashboardController dialogs. JUnit makes a new instance for each test, so each test builds its
 * own MainActivity and controller. Data is seeded either as planner snapshot JSON in
 * StudyTimerPrefs or through FocusTimeline.saveTimeline. find and tap then work on the latest
 * dialog from ShadowDialog.
 */
package com.dorberix.JAI

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.DashboardController
import app.ui2.FocusTimeline
import app.ui2.UiKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DayDetailTest {
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val controller = DashboardController(0, main)

    /**
     * Depth-first search for the first TextView whose text contains part. Visibility is not
     * checked, so a hidden view can match.
     */
    private fun find(root: View, part: String): TextView? =
        if (root is TextView && root.text.contains(part)) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), part) } }

    /**
     * Searches only the latest dialog. If the text sits directly in a FrameLayout, that parent is
     * clicked instead of the text.
     */
    private fun tap(part: String) {
        val view = find(ShadowDialog.getLatestDialog().window!!.decorView, part)!!
        (if (view.parent is android.widget.FrameLayout) view.parent as View else view).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aGoalsHistoryDayShowsItsStatusAndNote() {
        val goal = PlannerGoal(id = "g1", title = "Physics", note = "Chapter 3", targetMinutes = 30)
        // Seeds the snapshot for that date: goal g1, not completed, with 10 of its 30 target
        // minutes done and a note.
        main.getSharedPreferences("StudyTimerPrefs", 0).edit().putString("2024-03-05_planner_snapshot",
            """[{"goalId":"g1","title":"Physics","targetMinutes":30,"completed":false,"isAchieved":false,"actualMinutes":10,"note":"Half done"}]""").apply()
        controller.showTimelineDialog(goal)
        // Kept because the assertions below search this view even after tapping opens more.
        val history = ShadowDialog.getLatestDialog().window!!.decorView
        tap("2024-03-05")
        // The row combines actualMinutes 10 and targetMinutes 30 into "10/30m" and must begin with
        // the formatted date.
        assertTrue(find(history, "Incomplete (10/30m)")!!.text.startsWith("Tue, Mar 5, 2024"))
        assertTrue(find(history, "Half done") != null)
    }

    @Test
    fun aBlocksTimeIsSavedOnlyWhenItEndsAfterItStartsAndOverlapsNothing() {
        // Cleared so that blocksFor reads what saveTimeline writes here, not entries left in
        // FocusTimeline by an earlier test.
        FocusTimeline.timelineCache = null
        // Month 2 is March because Calendar months start at 0; the result is 09:00 local time on
        // that day.
        val day = Calendar.getInstance().apply { set(2024, 2, 5, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val hour = 3_600_000L
        // Entries mark state changes: FOCUS at 9:00, IDLE at 10:00, FOCUS at 11:00, IDLE at 12:00.
        // This gives the two blocks 9–10 and 11–12, as the final assertion confirms.
        FocusTimeline.saveTimeline(listOf(TimelineEntry(day, "FOCUS"), TimelineEntry(day + hour, "IDLE"),
            TimelineEntry(day + 2 * hour, "FOCUS"), TimelineEntry(day + 3 * hour, "IDLE")), main)
        var saved = false
        // Edits the first block, 9:00–10:00. The callback only records that a save went through.
        controller.editBlockTime(FocusTimeline.blocksFor(main, "2024-03-05").first.first(), false) { saved = true }
        val edit = ShadowDialog.getLatestDialog().window!!.decorView
        // Opens the End picker from the edit dialog, sets the time and confirms it, then runs the
        // posted work.
        fun pickEnd(h: Int, m: Int) {
            find(edit, "End")!!.performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            ShadowLooper.idleMainLooper()
        }
        // 8:30 is before the 9:00 start, so Save must be refused with the ordering toast.
        pickEnd(8, 30)
        find(edit, "Save")!!.performClick()
        assertEquals("End time must be after start time", ShadowToast.getTextOfLatestToast())
        // 11:30 would run into the block that starts at 11:00, so Save must be refused with the
        // conflict toast.
        pickEnd(11, 30)
        find(edit, "Save")!!.performClick()
        assertEquals("Cannot save: changed time conflicts with existing time", ShadowToast.getTextOfLatestToast())
        // 10:30 is valid: the first block becomes 9:00 plus 90 minutes, and the second block is
        // unchanged.
        pickEnd(10, 30)
        find(edit, "Save")!!.performClick()
        assertTrue(saved)
        assertEquals(listOf(day to day + 90 * 60_000L, day + 2 * hour to day + 3 * hour), FocusTimeline.blocksFor(main, "2024-03-05").first.map { it.startMs to it.endMs })
    }

    @Test
    fun anIntervalsStartPickerNamesTheNewStartAndRedrawsTheRange() {
        FocusTimeline.timelineCache = null
        val start = Calendar.getInstance().apply { set(2024, 2, 5, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        FocusTimeline.saveTimeline(listOf(TimelineEntry(start, "FOCUS"), TimelineEntry(start + 3_600_000L, "IDLE")), main)
        controller.editBlockTime(FocusTimeline.blocksFor(main, "2024-03-05").first.first(), false) {}
        val edit = ShadowDialog.getLatestDialog().window!!.decorView
        find(edit, "Start: ")!!.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // A start moved from 9:00 to 8:30, with the end still at 10:00, must read as a 90 min
        // range.
        assertNotNull(find(edit, "08:30 – 10:00 (90 min)"))
        // 1_800_000 ms is 30 minutes. The label is built with the app's own formatter so it
        // matches the locale's time format.
        assertNotNull(find(edit, "Start: ${UiKit.FormatUtils.formatTime(main, start - 1_800_000L)}"))
    }
}
