/*
 * Tests subject and topic management plus several main-screen panels. Subjects are created,
 * reused, edited, hidden and deleted through the picker and its dialogs. The tests also cover
 * topic chips and their menus, the goal editor, goal drag-and-drop, reminder and haptics switches,
 * lectures and the update dialog. The picker is reached from the Stats panel's subject card, while
 * ActivityHolder and DialogHolder calls open other dialogs directly. Steps act on the latest
 * dialog and check stored JSON, SubjectStore and toasts, with SubjectStore's cached subjects and
 * ToastHelper's last message reset before each test.
 */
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
import app.ui2.ToastHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.app.AlarmManager
import android.content.DialogInterface
import android.view.DragEvent
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.graphics.drawable.GradientDrawable
import app.ui2.DialogHolder
import org.junit.Assert.assertNotNull

@RunWith(RobolectricTestRunner::class)
class SubjectsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("StudyTimerPrefs", 0)

    /**
     * A view matches on an exact content description or a text prefix, searched depth-first with
     * parents first; the first hit wins.
     */
    private fun find(view: View, prefix: String): View? = when {
        view.contentDescription == prefix || view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    @Before
    fun forgetCachedSubjects() {
        // These are fields on shared objects, so without the reset a subject list or message from
        // one test could carry into the next.
        SubjectStore.cachedSubjects = null
        ToastHelper.lastMessage = null
    }

    /**
     * Always returns the newest dialog, so after a tap opens another one, later calls act on that.
     * Keep a reference to act on an earlier dialog.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun tapInDialog(prefix: String) {
        find(dialog().window!!.decorView, prefix)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Returns the first EditText in depth-first order; the tests rely on the name or title field
     * coming first.
     */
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
        // With no emoji picked, the subject gets 📘 and a custom_ id, becomes current, and the app
        // returns to Focus.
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
        // More emoji… opens a second dialog, so the emoji tap goes there. The colour swatch,
        // matched by exact content description, and Create are then found through the saved add
        // dialog.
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
        // Surrounding spaces and letter case are ignored. MATH matches the hidden built-in math,
        // which is shown again under id math and no custom subject is added.
        firstEdit(dialog().window!!.decorView)!!.setText("  MATH ")
        tapInDialog("📐")
        tapInDialog("Create")
        val math = SubjectStore.loadTags(context).filter { it.name.equals("math", ignoreCase = true) }
        assertEquals(1, math.size)
        assertEquals("math", math[0].id)
        assertTrue(SubjectStore.customSubjects(context).isEmpty())
        ActivityHolder(main).showAddSubjectDialog(null)
        // A name caught by the word filter is refused with a toast.
        firstEdit(dialog().window!!.decorView)!!.setText("shit list")
        tapInDialog("Create")
        assertEquals("Name contains inappropriate words \uD83D\uDEE1\uFE0F", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun topicsAreAddedChosenAndDeleted() {
        val main = openPicker()
        tapInDialog("📐 Math")
        val topics = dialog()
        firstEdit(topics.window!!.decorView)!!.setText("Algebra")
        tapInDialog("Add")
        // The lowercase repeat counts as a duplicate, so only Algebra is stored.
        firstEdit(topics.window!!.decorView)!!.setText("algebra")
        tapInDialog("Add")
        assertEquals("Topic already exists", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Algebra"), SubjectStore.topics(context, "math"))
        // Tapping a topic selects it for math, closes the dialog and returns to Focus.
        tapInDialog("Algebra")
        assertFalse(topics.isShowing)
        assertEquals("Studying: Math • Algebra", ShadowToast.getTextOfLatestToast())
        assertEquals(Screen.FOCUS, main.currentPanel)
        assertEquals("math", SubjectStore.currentSubject(context).id)
        assertEquals("Algebra", SubjectStore.selectedTopic(context, "math"))

        // A fresh activity's topic dialog marks the selected topic with ▶.
        ActivityHolder(Robolectric.buildActivity(MainActivity::class.java).setup().get()).showSubjectTopics(SubjectStore.currentSubject(context), null)
        assertTrue(find(dialog().window!!.decorView, "▶ Algebra") != null)
        tapInDialog("Delete Algebra")
        assertNull(SubjectStore.selectedTopic(context, "math"))
        assertTrue(SubjectStore.topics(context, "math").isEmpty())
        // Deleting the selected topic clears the selection, and dismissing the dialog reports the
        // whole subject.
        dialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Studying: Math (All Topics)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editingASubjectSavesItsNameEmojiAndColour() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val math = SubjectStore.loadTags(context).first { it.id == "math" }
        var updated = false
        ActivityHolder(main).editSubjectDetails(math) { updated = true }
        val edit = dialog()
        // The padded name must be saved trimmed. The callback must run and the dialog must close.
        firstEdit(edit.window!!.decorView)!!.setText(" Maths ")
        tapInDialog("🎨")
        find(edit.window!!.decorView, "#06B6D4")!!.performClick()
        tapInDialog("Save")
        assertEquals(math.copy(name = "Maths", iconEmoji = "🎨", colorHex = "#06B6D4"), SubjectStore.loadTags(context).first { it.id == "math" })
        assertEquals("Subject updated across history", ShadowToast.getTextOfLatestToast())
        assertTrue(updated && !edit.isShowing)
    }

    @Test
    fun longPressOnASubjectOpensItsManageMenu() {
        val main = openPicker()
        val picker = dialog()
        // General's long press is handled and closes the picker, but its manage menu offers no
        // Delete Subject.
        assertTrue(find(picker.window!!.decorView, "📖 General")!!.performLongClick())
        assertFalse(picker.isShowing)
        assertNull(find(dialog().window!!.decorView, "Delete Subject"))
        ActivityHolder(main).showSubjectPicker()
        find(dialog().window!!.decorView, "📐 Math")!!.performLongClick()
        tapInDialog("Chapters & Sub-Topics")
        assertNotNull(find(dialog().window!!.decorView, "📐 Math: topics"))
        ActivityHolder(main).showSubjectPicker()
        find(dialog().window!!.decorView, "📐 Math")!!.performLongClick()
        tapInDialog("Delete Subject")
        (dialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SubjectStore.loadTags(context).any { it.id == "math" })
    }

    @Test
    fun longPressOnAPastDayAsksToDeleteIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        find(main.window.decorView, "Stats")!!.performClick()
        find(main.window.decorView, "Timeline")!!.performClick()
        val snap = main.statsSnapshotCache!!
        // Rows are found by day label plus " —". A long press on today returns false, while one on
        // yesterday is handled and opens a delete prompt.
        assertFalse(find(main.window.decorView, snap.dayLabel(snap.todayIndex) + " —")!!.performLongClick())
        assertTrue(find(main.window.decorView, snap.dayLabel(snap.todayIndex - 1) + " —")!!.performLongClick())
        assertNotNull(find(dialog().window!!.decorView, "Delete ${snap.dayLabel(snap.todayIndex - 1)}?"))
    }

    @Test
    fun goalEditorLinksASubjectChosenByChip() {
        SubjectStore.addTopic(context, "math", "Algebra")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(1).performClick()
        find(main.panelContainer, "+ Add Goal")!!.performClick()
        val editor = dialog().window!!.decorView
        firstEdit(editor)!!.setText("Revise")
        // This label opens the target date and subject options. Linking a subject shows subject
        // chips, but no topic chips until a subject is picked.
        find(editor, "☐ Target date and subject")!!.performClick()
        (find(editor, "Link a subject") as CompoundButton).isChecked = true
        assertNotNull(find(editor, "📖 General"))
        assertNull(find(editor, "All topics"))
        find(editor, "📐 Math")!!.performClick()
        // A chip counts as marked when its GradientDrawable fill equals the theme accent. Picking
        // a topic and then All topics moves the mark between them.
        fun marked(label: String) = (find(editor, label)!!.background as GradientDrawable).color!!.defaultColor == main.themeCoordinator.accentColor
        find(editor, "Algebra")!!.performClick()
        assertTrue(marked("Algebra") && !marked("All topics"))
        find(editor, "All topics")!!.performClick()
        assertTrue(marked("All topics") && !marked("Algebra"))
        find(editor, "Save")!!.performClick()
        // The saved goal names the linked subject Math.
        assertEquals("Math", main.loadSessionGoalsFromJson(prefs.getString("session_goals_json", "[]")!!).single().subjectName)
    }

    @Test
    fun droppingAGoalOnAnotherMovesItThere() {
        val goals = listOf("A", "B", "C").map { PlannerGoal(title = it) }
        prefs.edit().putString("session_goals_json", JSONArray(goals.map { it.toJson() }).toString()).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(1).performClick()
        // The card is two parents above the tagged title view.
        val cardA = main.panelContainer.findViewWithTag<View>("goal_title_${goals[0].id}").parent.parent as LinearLayout
        // A dispatched DragEvent does not reach the listener under Robolectric: the card's own listener is called.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(cardA)
        val onDrag = info.javaClass.getDeclaredField("mOnDragListener").apply { isAccessible = true }.get(info) as View.OnDragListener
        // Dropping C's id on A's card puts C in A's place and shifts the rest down: A, B, C
        // becomes C, A, B.
        onDrag.onDrag(cardA, DragEvent.obtain(DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, goals[2].id, null, null, null, null, false))
        assertEquals(listOf("C", "A", "B"), main.loadSessionGoalsFromJson(prefs.getString("session_goals_json", "[]")!!).map { it.title })
    }

    @Test
    fun reminderAndHapticsSwitchesSaveAndReschedule() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        find(main.window.decorView, "Timer settings")!!.performClick()
        // Each switch is the second child of the row that holds its label.
        fun switch(label: String) = (find(main.panelContainer, label)!!.parent as ViewGroup).getChildAt(1) as CompoundButton
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Turning the reminder off saves false, hides the time row and leaves no alarm scheduled;
        // turning it back on shows the row and schedules one.
        switch("Remind me daily").isChecked = false
        assertFalse(prefs.getBoolean("reminder_enabled", true))
        assertFalse(find(main.panelContainer, "Remind me at")!!.isShown)
        assertNull(alarms.peekNextScheduledAlarm())
        switch("Remind me daily").isChecked = true
        assertTrue(find(main.panelContainer, "Remind me at")!!.isShown)
        assertNotNull(alarms.peekNextScheduledAlarm())
        switch("Haptic feedback").isChecked = false
        assertFalse(prefs.getBoolean("haptics_enabled", true))
    }

    @Test
    fun lecturesAreMarkedDone() {
        val lectures = """[{"id":"l1","name":"Maths","start":"9:00 AM","end":"10:00 AM","completed":false},{"id":"l2","name":"Physics","start":"11:00 AM","end":"12:00 PM","completed":false}]"""
        prefs.edit().putString("lecture_schedules_json", lectures).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        find(main.window.decorView, "Lectures")!!.performClick()
        val boxes = ArrayList<CheckBox>()
        fun collect(v: View) { if (v is CheckBox) boxes.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(dialog().window!!.decorView)
        // Clicking each unchecked box must mark its lecture completed in the stored JSON.
        boxes.forEach { it.performClick() }
        val saved = JSONArray(prefs.getString("lecture_schedules_json", "[]"))
        assertTrue(saved.getJSONObject(0).getBoolean("completed") && saved.getJSONObject(1).getBoolean("completed"))
    }

    @Test
    fun updateDialogIsForgottenOnceDismissed() {
        val holder = DialogHolder(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        holder.showUpdateDialog(UpdateInfo(99, "9.9", "https://example.org", ""))
        // The holder's reference is cleared only once the looper runs the dismiss callback.
        holder.primaryDialog!!.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(holder.primaryDialog)
    }

    @Test
    fun statsTopicChipsSelectAndDeleteThroughTheirMenu() {
        listOf("Algebra", "Geometry").forEach { SubjectStore.addTopic(context, "math", it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        find(main.window.decorView, "Stats")!!.performClick()
        find(main.window.decorView, "📐 Math")!!.performClick()
        find(main.window.decorView, "Algebra")!!.performClick()
        // Selecting Algebra gives its chip a background. Deleting Geometry through menu item 1
        // removes that chip and keeps Algebra selected.
        assertTrue(find(main.window.decorView, "Algebra")!!.background != null && find(main.window.decorView, "Geometry")!!.background == null)
        find(main.window.decorView, "Geometry")!!.performLongClick()
        shadowOf(dialog() as android.app.AlertDialog).clickOnItem(1)
        assertEquals(listOf("Algebra"), SubjectStore.topics(context, "math"))
        assertNull(find(main.window.decorView, "Geometry"))
        assertTrue(find(main.window.decorView, "Algebra")!!.background != null)
    }

    @Test
    fun thePickersEditAndDeleteButtonsComeBackToThePicker() {
        openPicker()
        tapInDialog("Edit Math")
        firstEdit(dialog().window!!.decorView)!!.setText("Maths")
        tapInDialog("Save")
        assertEquals("Maths", SubjectStore.loadTags(context).first { it.id == "math" }.name)
        // After saving, the picker comes back titled Choose a subject, and built-in General has no
        // delete button. The renamed subject is deleted under its new name once confirmed.
        assertNotNull(find(dialog().window!!.decorView, "Choose a subject"))
        assertNull(find(dialog().window!!.decorView, "Delete General"))
        tapInDialog("Delete Maths")
        (dialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SubjectStore.loadTags(context).any { it.id == "math" })
    }

    @Test
    fun theEditDialogsSubTopicSectionOpensAddsAndDeletes() {
        openPicker()
        tapInDialog("Edit Math")
        // The section is two parents above the Add sub-topic button and starts hidden; the
        // Chapters button toggles it.
        val section = find(dialog().window!!.decorView, "Add sub-topic")!!.parent.parent as View
        assertFalse(section.isShown)
        tapInDialog("📚 Chapters & Sub-Topics")
        assertTrue(section.isShown)
        firstEdit(section)!!.setText("Algebra")
        tapInDialog("Add sub-topic")
        firstEdit(section)!!.setText("algebra")
        tapInDialog("Add sub-topic")
        assertEquals(listOf("Algebra"), SubjectStore.topics(context, "math"))
        // The case-only duplicate is refused, and the typed text stays in the field.
        assertEquals("algebra", firstEdit(section)!!.text.toString())
        assertNotNull(find(section, "Algebra"))
        // ✕ removes the topic from the store and its row from the section.
        tapInDialog("✕")
        assertTrue(SubjectStore.topics(context, "math").isEmpty())
        assertNull(find(section, "Algebra"))
        tapInDialog("📚 Chapters & Sub-Topics")
        assertFalse(section.isShown)
    }

    @Test
    fun allTopicsInTheTopicDialogStudiesTheWholeSubjectOnceAndTheStatsCardNamesIt() {
        val main = openPicker()
        // A topic is selected first so All topics has one to clear. Choosing it must close the
        // dialog, show the toast and relabel the stats card with the subject.
        SubjectStore.selectSubject(context, "math", "Algebra")
        tapInDialog("📐 Math")
        val topics = dialog()
        tapInDialog("📚 All topics")
        assertFalse(topics.isShowing)
        assertNull(SubjectStore.selectedTopic(context, "math"))
        assertEquals("Studying: Math (All Topics)", ShadowToast.getTextOfLatestToast())
        assertNotNull(find(main.window.decorView, "📚 Subject: 📐 Math"))
    }
}
