package com.dorberix.JAI

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import app.ui2.DashboardController
import app.ui2.SubjectStore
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GoalEditorTest {
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = main.getSharedPreferences("StudyTimerPrefs", 0)

    @Before
    fun forgetCachedSubjects() {
        SubjectStore.cachedSubjects = null
    }

    private fun find(view: View, prefix: String): View? = when {
        view.isShown && view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun tap(root: View, prefix: String) {
        var view = find(root, prefix)
        assertNotNull("no view shows \"$prefix\"", view)
        while (!view!!.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapInDialog(prefix: String) = tap(dialog().window!!.decorView, prefix)

    private fun edits(view: View): List<EditText> = (view as? EditText)?.let { listOf(it) }
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun theGoalEditorAddsAChapterToItsSubjectAndSelectsIt() {
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "+ Add Goal")
        val editor = dialog()
        tapInDialog("☐ Target date and subject")
        (find(editor.window!!.decorView, "Link a subject") as CompoundButton).isChecked = true
        tapInDialog("📐 Math")
        tapInDialog("+ Add chapter")
        edits(dialog().window!!.decorView).single().setText("Vectors")
        tapInDialog("Add")
        assertEquals(listOf("Vectors"), SubjectStore.topics(main, "math"))
        assertEquals(main.themeCoordinator.accentColor, (find(editor.window!!.decorView, "Vectors")!!.background as GradientDrawable).color!!.defaultColor)
        tap(editor.window!!.decorView, "+ Add chapter")
        edits(dialog().window!!.decorView).single().setText("Vectors")
        tapInDialog("Add")
        assertEquals("Chapter already exists", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDayOfTheGoalTrackerOpensItsPlan() {
        val today = Date()
        DashboardController(0, main).saveSessionGoals(listOf(PlannerGoal(title = "Essay", targetDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today))))
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "📋 Goal tracker")
        val tracker = dialog()
        val label = SimpleDateFormat("EEE d", Locale.getDefault()).format(today)
        tapInDialog(label)
        assertFalse(tracker.isShowing)
        assertNotNull(find(dialog().window!!.decorView, "Plan: $label"))
        assertNotNull(find(dialog().window!!.decorView, "○ Essay"))
    }

    private fun openLectureEditor() {
        tap(main.window.decorView, "Timer settings")
        tap(main.panelContainer, "Lecture timetable")
        tapInDialog("Add lecture")
    }

    @Test
    fun aLectureIsSavedWithTheSubjectPickedFromItsSubjectButton() {
        openLectureEditor()
        val editor = dialog()
        val fields = edits(editor.window!!.decorView)
        listOf("Mechanics", "9", "00", "10", "30").forEachIndexed { i, value -> fields[i].setText(value) }
        tapInDialog("Subject: 📖 General")
        tapInDialog("📐 Math")
        assertNotNull(find(editor.window!!.decorView, "Subject: 📐 Math"))
        tap(editor.window!!.decorView, "Save")
        assertEquals("math", DashboardController.parseLectureSchedules(prefs.getString("lecture_schedules_json", "[]")!!).single().tag)
    }

    @Test
    fun aCustomSubjectMadeFromTheSubjectButtonBecomesTheLecturesSubject() {
        openLectureEditor()
        val editor = dialog()
        tapInDialog("Subject: 📖 General")
        tapInDialog("+ Custom subject")
        edits(dialog().window!!.decorView).first().setText("Robotics")
        tapInDialog("Create")
        assertTrue((find(editor.window!!.decorView, "Subject: ") as TextView).text.endsWith("Robotics"))
    }

    @Test
    fun theReportFormatButtonsMarkTheFormatPicked() {
        tap(main.window.decorView, "Stats")
        tap(main.window.decorView, "📤 Export report")
        val sheet = dialog().window!!.decorView
        assertNotNull(find(sheet, "🖼️ Image")!!.background)
        tapInDialog("📄 PDF")
        assertNotNull(find(sheet, "📄 PDF")!!.background)
        assertNull(find(sheet, "🖼️ Image")!!.background)
    }
}
