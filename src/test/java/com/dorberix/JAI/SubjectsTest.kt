package com.dorberix.JAI

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui2.ActivityHolder
import app.ui2.Screen
import app.ui2.SubjectStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class SubjectsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("StudyTimerPrefs", 0)

    private fun find(view: View, prefix: String): View? = when {
        view.contentDescription == prefix || view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun tapInDialog(prefix: String) = find(dialog().window!!.decorView, prefix)!!.performClick()
    private fun firstEdit(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEdit(g.getChildAt(it)) } }

    /** Starts the app and opens the subject picker from the stats panel. */
    private fun openPicker(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        find(main.window.decorView, "Stats")!!.performClick()
        find(main.window.decorView, "📚 Subject: 📖 General")!!.performClick()
        return main
    }

    @Test
    fun newSubjectWithoutAnEmojiIsSavedAndSelected() {
        val main = openPicker()
        tapInDialog("+ New subject")
        firstEdit(dialog().window!!.decorView)!!.setText("Biology")
        tapInDialog("Create")
        val saved = JSONArray(prefs.getString("custom_subjects_json", "[]")).getJSONObject(0)
        assertEquals("Biology", saved.getString("name"))
        assertEquals("📘", saved.getString("iconEmoji"))
        assertTrue(saved.getString("id").startsWith("custom_"))
        assertEquals(saved.getString("id"), SubjectStore.currentSubject(context).id)
        assertEquals(Screen.FOCUS, main.currentPanel)
    }

    @Test
    fun emojiAndColourPickersSetTheNewSubject() {
        openPicker()
        tapInDialog("+ New subject")
        val add = dialog()
        firstEdit(add.window!!.decorView)!!.setText("Art")
        tapInDialog("More emoji…")
        tapInDialog("🧪")
        find(add.window!!.decorView, "#EF4444")!!.performClick()
        find(add.window!!.decorView, "Create")!!.performClick()
        val art = SubjectStore.loadTags(context).first { it.name == "Art" }
        assertEquals("🧪" to "#EF4444", art.iconEmoji to art.colorHex)
    }

    @Test
    fun aNameInUseIsReusedAndShownAgainWhenHidden() {
        SubjectStore.hideSubject(context, "math")
        assertFalse(SubjectStore.loadTags(context).any { it.id == "math" })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ActivityHolder(main).showAddSubjectDialog(null)
        firstEdit(dialog().window!!.decorView)!!.setText("  MATH ")
        tapInDialog("📐")
        tapInDialog("Create")
        val math = SubjectStore.loadTags(context).filter { it.name.equals("math", ignoreCase = true) }
        assertEquals(1, math.size)
        assertEquals("math", math[0].id)
        assertTrue(SubjectStore.customSubjects(context).isEmpty())
        ActivityHolder(main).showAddSubjectDialog(null)
        firstEdit(dialog().window!!.decorView)!!.setText("shit list")
        tapInDialog("Create")
        assertEquals("Name contains inappropriate words \uD83D\uDEE1\uFE0F", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun topicsAreAddedChosenAndDeleted() {
        openPicker()
        tapInDialog("📐 Math")
        val topics = dialog()
        firstEdit(topics.window!!.decorView)!!.setText("Algebra")
        tapInDialog("Add")
        firstEdit(topics.window!!.decorView)!!.setText("algebra")
        tapInDialog("Add")
        assertEquals("Topic already exists", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Algebra"), SubjectStore.topics(context, "math"))
        tapInDialog("Algebra")
        assertFalse(topics.isShowing)
        assertEquals("Studying: Math • Algebra", ShadowToast.getTextOfLatestToast())
        assertEquals("math", SubjectStore.currentSubject(context).id)
        assertEquals("Algebra", SubjectStore.selectedTopic(context, "math"))

        ActivityHolder(Robolectric.buildActivity(MainActivity::class.java).setup().get()).editSubject(SubjectStore.currentSubject(context), null)
        assertTrue(find(dialog().window!!.decorView, "▶ Algebra") != null)
        tapInDialog("Delete Algebra")
        assertNull(SubjectStore.selectedTopic(context, "math"))
        assertTrue(SubjectStore.topics(context, "math").isEmpty())
        dialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Studying: Math (All Topics)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editingASubjectSavesItsNameEmojiAndColour() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val math = SubjectStore.loadTags(context).first { it.id == "math" }
        var updated = false
        ActivityHolder(main).confirmSubject(math) { updated = true }
        val edit = dialog()
        firstEdit(edit.window!!.decorView)!!.setText(" Maths ")
        tapInDialog("🎨")
        find(edit.window!!.decorView, "#06B6D4")!!.performClick()
        tapInDialog("Save")
        assertEquals(math.copy(name = "Maths", iconEmoji = "🎨", colorHex = "#06B6D4"), SubjectStore.loadTags(context).first { it.id == "math" })
        assertEquals("Subject updated across history", ShadowToast.getTextOfLatestToast())
        assertTrue(updated && !edit.isShowing)
    }
}
