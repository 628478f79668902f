package com.dorberix.JAI

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.FocusTimeline
import app.ui2.HeatmapView
import app.ui2.Screen
import app.ui2.SubjectStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StatsExtraTest {
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun find(view: View, prefix: String): View? = when {
        view.contentDescription == prefix || view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    private fun tap(root: View, prefix: String) {
        find(root, prefix)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun heatmap(view: View): HeatmapView? = view as? HeatmapView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { heatmap(g.getChildAt(it)) } }

    @Test
    fun anIntervalOfAHeatmapDayOpensItsActions() {
        FocusTimeline.timelineCache = null
        val dayStart = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        FocusTimeline.saveTimeline(listOf(TimelineEntry(dayStart, "FOCUS"), TimelineEntry(dayStart + 60_000L, "IDLE")), main)
        tap(main.window.decorView, "Stats")
        tap(main.window.decorView, "🔥 Study heatmap")
        val map = heatmap(main.window.decorView)!!
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.measuredWidth - 2f, today * map.measuredHeight / 7f + 2f, 0))
        map.performClick()
        tap(main.window.decorView, "00:00–00:01  General Focus")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "🗑 Delete interval")
        assertTrue(FocusTimeline.blocksFor(main, StatsSnapshot.KEY_FORMAT.format(Date())).first.isEmpty())
        assertEquals(Screen.HEATMAP, main.currentPanel)
        assertNull(find(main.window.decorView, "00:00–00:01"))
    }

    @Test
    fun deletingTheSelectedTopicFromItsMenuSelectsAllTopics() {
        listOf("Algebra", "Geometry").forEach { SubjectStore.addTopic(main, "math", it) }
        tap(main.window.decorView, "Stats")
        tap(main.window.decorView, "📐 Math")
        tap(main.window.decorView, "Algebra")
        find(main.window.decorView, "Algebra")!!.performLongClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        assertEquals(listOf("Geometry"), SubjectStore.topics(main, "math"))
        assertTrue(find(main.window.decorView, "All topics")!!.background != null && find(main.window.decorView, "Geometry")!!.background == null)
    }
}
