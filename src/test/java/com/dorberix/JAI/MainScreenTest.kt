package com.dorberix.JAI

import androidx.activity.OnBackPressedCallback
import app.ui2.BackPressCallback
import app.ui2.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun backCallback(main: MainActivity): BackPressCallback {
        val field = main.onBackPressedDispatcher.javaClass.getDeclaredField("mOnBackPressedCallbacks").apply { isAccessible = true }
        return (field.get(main.onBackPressedDispatcher) as Iterable<*>).filterIsInstance<OnBackPressedCallback>()
            .filterIsInstance<BackPressCallback>().single()
    }

    @Test
    fun backFromTheHeatmapGoesToStatsAndExitsOnlyOnASecondPressWithinTwoSeconds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateToPanel(Screen.HEATMAP)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.STATS, main.currentPanel)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.FOCUS, main.currentPanel)

        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(main.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast())
        // Two seconds pass: the next press only shows the hint again and opens a new window.
        backCallback(main).lastBackPressTime -= 2000
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
