/*
 * Starts MainActivity with notification permission granted and pauses the Choreographer, so each
 * frame follows the clock. It then clicks Start and later Pause, and checks the button scale and
 * the ProgressRingView's pulseScale and ringAlpha. Each value is read once partway through its
 * animation and again after it has settled.
 */
package com.dorberix.JAI

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.ProgressRingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnimatorTest {
    /** Frame by frame: one idleFor jumps the clock before the frames run. */
    private fun idle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Depth-first and parent before children, returning the first shown view that passes test.
     * Children of a hidden view are never shown either, so a hidden subtree yields nothing.
     */
    private fun View.find(test: (View) -> Boolean): View? {
        if (isShown && test(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(test)?.let { return it }
        return null
    }

    @Test
    fun startAndPauseWobbleTheMainButtonPulseTheRingAndDimItWhilePaused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Frames then come with the clock, not all at once, so an animation can be seen midway.
        ShadowChoreographer.setPaused(true)
        val ring = main.window.decorView.find { it is ProgressRingView } as ProgressRingView
        val button = main.window.decorView.find { (it as? TextView)?.text == "Start" }!!
        button.performClick()
        // About 112 ms after the click, the wobble and pulse should still be running, so neither
        // is back at 1.
        idle(120)
        assertNotEquals(1f, button.scaleX)
        assertNotEquals(1f, button.scaleY)
        assertNotEquals(1f, ring.pulseScale)
        // About another second later, both animations must have ended exactly at 1, with the ring
        // fully opaque.
        idle(1000)
        assertEquals(1f, button.scaleX)
        assertEquals(1f, ring.pulseScale)
        assertEquals(1f, ring.ringAlpha)
        // The button is looked up again by its new text "Pause", because the label no longer reads
        // "Start".
        main.window.decorView.find { (it as? TextView)?.text == "Pause" }!!.performClick()
        idle(150)
        assertNotEquals(1f, ring.ringAlpha)
        assertNotEquals(0.4f, ring.ringAlpha)
        idle(1000)
        // Compared with a 0.001 tolerance because the dimmed alpha is a float that need not land
        // exactly on 0.4.
        assertEquals(0.4f, ring.ringAlpha, 0.001f)
    }
}
