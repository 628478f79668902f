package com.dorberix.JAI

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LateTimerTest {
    private fun View.find(label: String): View? {
        if (isShown && (this as? TextView)?.text?.toString() == label) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(label)?.let { return it }
        return null
    }

    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun menu(main: MainActivity, row: String) {
        main.window.decorView.find("Menu")!!.performClick()
        dialogView().find(row)!!.performClick()
    }

    @Test
    fun focusMenuOpensBreakdownHighlightsAndStats() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menu(main, "Subject breakdown")
        assertNotNull(dialogView().find("Subjects, last 7 days"))
        menu(main, "Customize highlights")
        assertNotNull(dialogView().find("Pinned highlights"))
        menu(main, "Stats")
        assertEquals(Screen.STATS, main.currentPanel)
    }
}
