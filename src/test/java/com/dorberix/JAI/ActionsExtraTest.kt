package com.dorberix.JAI

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.FocusTimeline
import app.ui2.SubjectStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Handler modes reached from the focus menu, the overflow menu and the time-adjust dialog. */
@RunWith(RobolectricTestRunner::class)
class ActionsExtraTest {
    private lateinit var main: MainActivity
    private val prefs get() = main.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        FocusTimeline.timelineCache = null
        SubjectStore.cachedSubjects = null
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun find(root: View, text: String): View? {
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun tap(root: View, text: String) {
        assertNotNull("no view shows \"$text\"", find(root, text))
        find(root, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theFocusMenuTurnsFlipToFocusOnOnceConfirmed() {
        tap(main.panelContainer, "Menu")
        tap(dialogView(), "Flip to focus")
        val confirm = ShadowDialog.getLatestDialog()
        tap(dialogView(), "Turn on")
        assertTrue(prefs.getBoolean("flip_to_focus_enabled", false))
        assertFalse(confirm.isShowing)
    }

    @Test
    fun aManualUpdateCheckShowsItsWaitingNoteUntilTheAnswer() {
        val server = StubServer(main)
        try {
            main.showOverflowMenu()
            tap(dialogView(), "⬆️ Check for updates")
            val note = ShadowDialog.getLatestDialog()
            assertNotNull(find(dialogView(), "Checking for updates…"))
            repeat(400) { if (note.isShowing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
            assertFalse(note.isShowing)
            assertEquals(main.getString(R.string.m3_no_update_found), ShadowToast.getTextOfLatestToast())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theTimeAdjustSubjectPickerTagsThePickedSubject() {
        val (first, subject) = SubjectStore.loadTags(main).let { it.first() to it.last() }
        main.bottomTabBar.getChildAt(1).performClick()
        tap(main.panelContainer, "⏱️ Adjust time")
        val adjust = dialogView()
        tap(adjust, "Subject Tag: ${first.iconEmoji} ${first.name}")
        val picker = ShadowDialog.getLatestDialog()
        tap(dialogView(), "${subject.iconEmoji} ${subject.name}")
        assertFalse(picker.isShowing)
        assertNotNull(find(adjust, "Subject Tag: ${subject.iconEmoji} ${subject.name}"))
    }
}
