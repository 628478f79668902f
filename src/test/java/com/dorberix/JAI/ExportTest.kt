package com.dorberix.JAI

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private fun find(view: View, prefix: String): View? = when {
        view is TextView && view.text.startsWith(prefix) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), prefix) }
        else -> null
    }

    @Test
    fun getStartedOnTheWelcomeOpensTheAppGuideOnce() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("show_onboarding", true)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val welcome = ShadowDialog.getLatestDialog()
        find(welcome.window!!.decorView, "Get started")!!.performClick()
        ShadowLooper.idleMainLooper()
        val guide = ShadowDialog.getLatestDialog()
        assertFalse(welcome.isShowing)
        assertNotSame(welcome, guide)
        assertNotNull(find(guide.window!!.decorView, "📖 App guide"))
    }
}
