package com.dorberix.JAI

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui2.StudyRoomStore
import app.ui2.SubjectStore
import app.ui2.ToastHelper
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SubjectsExtraTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun forgetCachedSubjectsAndToasts() {
        SubjectStore.cachedSubjects = null
        ToastHelper.lastMessage = null
    }

    private fun find(view: View, label: String): View? = when {
        view.contentDescription == label || view is TextView && view.text.toString() == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), label) }
        else -> null
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun tap(label: String, root: View = dialog().window!!.decorView) {
        val view = find(root, label)
        assertTrue("no view shows \"$label\"", view?.isShown == true)
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun edits(view: View): List<EditText> = if (view is EditText) listOf(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()

    /** Starts the app and opens the subject picker from the stats panel. */
    private fun openPicker(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap("Stats", main.window.decorView)
        tap("📚 Subject: 📖 General", main.window.decorView)
        return main
    }

    @Test
    fun anAdjustedFocusTotalIsSentToTheLeaderboard() {
        val server = StubServer(context)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.bottomTabBar.getChildAt(1).performClick()
            tap("⏱️ Adjust time", main.panelContainer)
            tap("🎯 Set Total")
            edits(dialog().window!!.decorView).first().setText("45")
            tap("☐ Also update the leaderboard summary")
            tap("SET FOCUS TOTAL TO 45m")
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val end = System.currentTimeMillis() + 10_000
            var own: JSONObject? = null
            while (own?.getInt("total_seconds") != 2700 && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                val board = JSONArray(StudyRoomStore.callRpc("get_leaderboard", JSONObject().put("p_period", "daily").put("p_date", today)))
                own = (0 until board.length()).map { board.getJSONObject(it) }.firstOrNull { it.getString("user_id") == StudyRoomStore.getDeviceId(context) }
            }
            assertEquals(2700, own!!.getInt("total_seconds"))
            assertEquals("General", own.getString("subject"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun thePickersEditAndDeleteButtonsComeBackToThePicker() {
        openPicker()
        tap("Edit Math")
        edits(dialog().window!!.decorView).first().setText("Maths")
        tap("Save")
        assertEquals("Maths", SubjectStore.loadTags(context).first { it.id == "math" }.name)
        assertNotNull(find(dialog().window!!.decorView, "Choose a subject"))
        assertNull(find(dialog().window!!.decorView, "Delete General"))
        tap("Delete Maths")
        (dialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SubjectStore.loadTags(context).any { it.id == "math" })
    }

    @Test
    fun theEditDialogsSubTopicSectionOpensAddsAndDeletes() {
        openPicker()
        tap("Edit Math")
        val edit = dialog().window!!.decorView
        val section = find(edit, "Add sub-topic")!!.parent.parent as View
        assertFalse(section.isShown)
        tap("📚 Chapters & Sub-Topics")
        assertTrue(section.isShown)
        edits(section).first().setText("Algebra")
        tap("Add sub-topic")
        edits(section).first().setText("algebra")
        tap("Add sub-topic")
        assertEquals(listOf("Algebra"), SubjectStore.topics(context, "math"))
        assertEquals("algebra", edits(section).first().text.toString())
        assertNotNull(find(section, "Algebra"))
        tap("✕")
        assertTrue(SubjectStore.topics(context, "math").isEmpty())
        assertNull(find(section, "Algebra"))
        tap("📚 Chapters & Sub-Topics")
        assertFalse(section.isShown)
    }

    @Test
    fun allTopicsInTheTopicDialogStudiesTheWholeSubjectOnce() {
        openPicker()
        SubjectStore.selectSubject(context, "math", "Algebra")
        tap("📐 Math")
        val topics = dialog()
        tap("📚 All topics")
        assertFalse(topics.isShowing)
        assertNull(SubjectStore.selectedTopic(context, "math"))
        assertEquals("Studying: Math (All Topics)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRepeatDayChipIsPickedAndSaved() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(1).performClick()
        tap("+ Add Goal", main.panelContainer)
        edits(dialog().window!!.decorView).first().setText("Read")
        tap("☐ Repeat on days")
        tap("Tue")
        val tue = find(dialog().window!!.decorView, "Tue")!!
        assertEquals(main.themeCoordinator.accentColor, (tue.background as GradientDrawable).color!!.defaultColor)
        tap("Save")
        val goals = main.loadSessionGoalsFromJson(context.getSharedPreferences("StudyTimerPrefs", 0).getString("session_goals_json", "[]")!!)
        assertEquals(listOf(2), goals.single().repeatDays)
    }
}
