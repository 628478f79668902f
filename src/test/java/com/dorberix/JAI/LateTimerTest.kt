package com.dorberix.JAI

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import app.ui2.PreviewImageView
import app.ui2.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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

    /** Two fingers at distance [span] around (200, 200). */
    private fun pinch(view: View, action: Int, span: Float) {
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 200 - span / 2; y = 200f }, MotionEvent.PointerCoords().apply { x = 200 + span / 2; y = 200f })
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun wallpaperPreviewZoomsByPinchingWithinBounds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val image = PreviewImageView(main).apply { setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) }
        image.layout(0, 0, 400, 400)
        pinch(image, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f)
        for (span in 120..1200 step 20) pinch(image, MotionEvent.ACTION_MOVE, span.toFloat())
        assertTrue(image.scale in 2f..image.maxScale)
    }
}
