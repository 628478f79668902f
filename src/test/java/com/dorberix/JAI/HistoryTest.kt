/*
 * Opens MainActivity lazily and seeds StudyTimerPrefs with a planner goal and a past snapshot. It
 * then reaches the history dialogs through the planner tab, the goal's ⋯ menu and History. Tests
 * step the goal history week by week, fold its day log open and shut, and switch the planner
 * history to Month. find and tap search a given root, and latest takes the top dialog from
 * ShadowDialog.
 */
package com.dorberix.JAI

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
/** The goal history dialog (a goal's ⋯, History) and the planner's 🕘 History. */
class HistoryTest {
    /**
     * Built on first use. In openHistory that is the prefs write, so the activity exists before
     * any data is seeded; openPlanner writes the goals before it switches tabs.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val prefs get() = main.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
    /**
     * The snapshot below uses this same instance's id, so the history entry belongs to this goal.
     */
    private val goal = PlannerGoal(title = "Essay")

    /**
     * Depth-first search for the first TextView containing part, hidden or not.
     */
    private fun find(root: View, part: String): TextView? =
        if (root is TextView && root.text.contains(part)) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), part) } }

    /**
     * Clicks the matched text if it is clickable, otherwise its direct parent, then runs the
     * posted work.
     */
    private fun tap(root: View, part: String) {
        val view = find(root, part)!!
        (if (view.isClickable) view else view.parent as View).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun latest(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Today's date and time shifted by offset days, so day(-9) is nine days ago at the current
     * time.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }

    private fun openPlanner() {
        prefs.edit().putString("session_goals_json", "[${goal.toJson()}]").apply()
        main.bottomTabBar.getChildAt(1).performClick()
    }

    /** Planner, the goal's ⋯, History: the goal's history dialog, with the goal ticked 9 days ago. */
    private fun openHistory(): View {
        // The key date uses Locale.US, while the texts checked in the tests use the default
        // locale.
        prefs.edit().putString("${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(-9).time)}_planner_snapshot",
            """[{"goalId":"${goal.id}","title":"Essay","completed":true,"isAchieved":true}]""").apply()
        openPlanner()
        tap(main.panelContainer, "⋯")
        tap(latest(), "History")
        return latest()
    }

    @Test
    fun aGoalsHistoryStepsBackAWeekAtATimeAndNoFurtherThanTwelveWeeks() {
        val history = openHistory()
        val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
        // The first week shown holds no day with the goal reached: the tick from nine days ago
        // lies outside it.
        assertNotNull(find(history, "Reached on 0 of 7 days · 0m"))
        tap(history, "›")
        // After ›, the week must still end today, so the view does not step past the present.
        assertNotNull(find(history, "${dayFormat.format(day(-6).time)} – ${dayFormat.format(day(0).time)}"))
        tap(history, "‹")
        // One step back covers days -13 to -7, which includes the tick from day -9.
        assertNotNull(find(history, "Reached on 1 of 7 days"))
        assertNotNull(find(history, "✓  ${dayFormat.format(day(-9).time)}  0m"))
        // These 14 more steps would reach 15 weeks back, yet the range stops 12 weeks back, at
        // days -90 to -84.
        repeat(14) { tap(history, "‹") }
        assertNotNull(find(history, "${dayFormat.format(day(-90).time)} – ${dayFormat.format(day(-84).time)}"))
        tap(history, "›")
        // One step forward from the limit gives days -83 to -77.
        assertNotNull(find(history, "${dayFormat.format(day(-83).time)} – ${dayFormat.format(day(-77).time)}"))
    }

    @Test
    fun theHistorysDayLogFoldsOpenAndShutUnderItsChevron() {
        val history = openHistory()
        val chevron = find(history, "▾")!!
        // Three levels up from the "✓ achieved" text is the container that folds; this depends on
        // how the log is nested.
        val log = find(history, "✓ achieved")!!.parent.parent.parent as View
        assertEquals(View.GONE, log.visibility)
        tap(history, "Day log")
        assertEquals(View.VISIBLE, log.visibility)
        assertEquals("▴", chevron.text)
        tap(history, "Day log")
        assertEquals(View.GONE, log.visibility)
    }

    @Test
    fun theHistorysMonthButtonShowsTheMonth() {
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "🕘 History")
        tap(latest(), "Month")
        assertNotNull(find(latest(), SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(day(0).time)))
        // The selected toggle is marked by a background: Month has one and Day has none.
        assertTrue(find(latest(), "Month")!!.background != null && find(latest(), "Day")!!.background == null)
    }

}
