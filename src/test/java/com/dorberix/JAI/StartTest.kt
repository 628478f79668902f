/*
 * Drives the launch flow under Robolectric: the splash screen leaves when its video completes or
 * is touched, the login screen's guest button opens the main screen, and first-run welcome and
 * guide dialogs appear once. It also covers an update check that rewrites stored preferences and
 * back handling on the main screen. Each activity is built by hand from the intent the previous
 * one started, and dialogs are found and tapped through their view trees by label prefix.
 */
package com.dorberix.JAI

import android.app.Dialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.robolectric.RuntimeEnvironment
import app.ui2.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Fires the splash video's completion listener directly, with a null player. It returns the
     * intent the splash then started, after checking that the splash is already finishing rather
     * than staying open.
     */
    private fun splashEnds(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(splash.findViewById<VideoView>(R.id.splashVideo)).onCompletionListener.onCompletion(null)
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstLaunchLogsInAsGuestThenLaterLaunchOpensMain() {
        val toLogin = splashEnds()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.findViewById<android.view.View>(R.id.btnGuest).performClick()
        val toMain = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertTrue(login.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        assertEquals(Screen.FOCUS, main.currentPanel)
        // The first time in, a welcome shows; its Get started opens the app guide, and neither shows again.
        val welcome = ShadowDialog.getLatestDialog()
        welcome.tap("Get started")
        val guide = ShadowDialog.getLatestDialog()
        assertFalse(welcome.isShowing)
        assertTrue(guide.isShowing && guide.shows("📖 App guide"))
        // A second main screen built from the same intent must open no dialog of its own, so the
        // latest dialog is still the guide.
        Robolectric.buildActivity(MainActivity::class.java, toMain).setup()
        assertSame(guide, ShadowDialog.getLatestDialog())

        // The guest sign-in made above lasts for the rest of this test, so a fresh splash now goes
        // straight to the main screen.
        assertEquals(MainActivity::class.java.name, splashEnds().component!!.className)
    }

    /**
     * Searches depth-first with parents before children and returns the first TextView whose text
     * starts with prefix, or null when none does.
     */
    private fun View.find(prefix: String): View? =
        if ((this as? TextView)?.text?.startsWith(prefix) == true) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(prefix) } }

    private fun Dialog.shows(prefix: String) = window!!.decorView.find(prefix) != null

    private fun Dialog.tap(prefix: String) {
        var view = window!!.decorView.find(prefix)!!
        // A label may sit inside a clickable row, so this climbs to the nearest clickable
        // ancestor. With none, the cast fails once it climbs past the decor view.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tappingTheVideoSkipsTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val video = splash.findViewById<VideoView>(R.id.splashVideo)
        // One ACTION_DOWN at (1, 1) is enough to leave for the login screen; no video completion
        // is simulated.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUpdateStampsTheVersionAndStartsAFreshDay() {
        val prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("StudyTimerPrefs", 0)
        // A stored code of 0 and an old day key are written before the splash runs. Setup must
        // replace the code with 49 and store a different day key.
        prefs.edit().putLong("last_run_version_code", 0L).putString("current_day", "2000-01-01").apply()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(49L, prefs.getLong("last_run_version_code", -1L))
        assertTrue(prefs.getString("current_day", "") != "2000-01-01")
    }

    @Test
    fun tabsSwitchPanelsAndBackReturnsToFocusThenExitsOnSecondPress() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(2).performClick()
        assertEquals(Screen.STATS, main.currentPanel)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.FOCUS, main.currentPanel)
        // The first back press moved from Stats to Focus. This press, made on Focus, must leave
        // the activity open, and only the next one finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(!main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
