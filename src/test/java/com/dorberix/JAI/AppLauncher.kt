/*
 * Drives the app through a chain of Robolectric activities, starting from SplashActivity under a
 * launcher intent. The splash video's completion listener is called directly. follow then builds
 * each started activity in turn. Every screen, and any dialog showing over it, has its shown texts
 * printed and is drawn at 1080 px wide to a numbered PNG. The shots counter is shared by all shoot
 * calls, so file names follow capture order.
 */
package com.dorberix.JAI

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as a phone's launcher would (./build.sh run): SplashActivity, its video let to
 * end, then each activity that is started. Prints the texts that each screen shows and saves a
 * screenshot under target/screens/, and so for a dialog showing over it. `-Dtaps="Continue as
 * guest,Stats"` taps the views showing those texts (or content descriptions) in turn, in the
 * dialog first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Incremented before each save, so the first file is 1-SplashActivity.png and later numbers
     * keep the capture order.
     */
    private var shots = 0

    @Test
    fun launch() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        show(activity)
        // Calls the listener registered on the VideoView as if playback had ended, passing null
        // for the player.
        shadowOf(activity.findViewById<VideoView>(R.id.splashVideo)).onCompletionListener.onCompletion(null)
        activity = follow(activity)
        // The property is split on commas, trimmed, and blank entries are dropped. Without it the
        // list is empty, and only the launch chain is captured.
        for (label in System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            // The showing dialog is searched first. The activity is searched when there is no
            // dialog or nothing in it matches.
            val view = dialogView()?.let { find(it, label) } ?: find(activity.window.decorView, label)
            if (view == null) {
                println("== no view shows \"$label\"")
                continue
            }
            println("== tap \"$label\"")
            view.performClick()
            // Runs the work the click posted before checking for started activities.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val next = follow(activity)
            // When the tap started nothing, the same screen is shot again to record its new state.
            // Newly started activities were already shot inside follow.
            if (next === activity) show(activity)
            activity = next
        }
    }

    /**
     * Takes started intents until none is left and returns the last activity built, or from itself
     * when nothing was started.
     */
    private fun follow(from: Activity): Activity {
        var activity = from
        while (true) {
            // nextStartedActivity removes the intent it returns, so the continue below moves on to
            // the next one and does not loop forever.
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            // An intent for another app (a permission, a share, a settings page) is only named.
            val name = next.component?.className?.takeIf { it.startsWith("com.dorberix.JAI.") }
            if (name == null) {
                println("== for another app: ${next.action}")
                continue
            }
            // Throws if the class is missing or is not an Activity, which fails the run.
            val type = Class.forName(name).asSubclass(Activity::class.java)
            // Built with the intent so its action and extras reach the activity. Later passes poll
            // this new activity, not the earlier one.
            activity = Robolectric.buildActivity(type, next).setup().get()
            show(activity)
        }
    }

    private fun find(view: View, label: String): View? {
        // Only an exact, whole match on the shown text or content description counts.
        if (view.isShown && ((view as? TextView)?.text?.toString() == label || view.contentDescription?.toString() == label)) {
            var clickable: View? = view
            // Climbs to the nearest clickable ancestor, since a label often sits inside a
            // clickable row. If none is clickable, the matched view itself is returned.
            while (clickable != null && !clickable.isClickable) clickable = clickable.parent as? View
            return clickable ?: view
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), label)?.let { return it }
        return null
    }

    /** The latest dialog's view while it shows. */
    private fun dialogView(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun show(activity: Activity) {
        // The activity gets a fixed 2280 px height. A dialog is measured AT_MOST, so it takes its
        // content height up to that.
        shoot(activity.window.decorView, activity.javaClass.simpleName, View.MeasureSpec.EXACTLY)
        dialogView()?.let { shoot(it, "dialog", View.MeasureSpec.AT_MOST) }
    }

    private fun shoot(root: View, name: String, heightMode: Int) {
        println("== $name")
        printTexts(root)
        val width = 1080
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, heightMode))
        root.layout(0, 0, width, root.measuredHeight)
        // At least 1 px high, because createBitmap throws on a zero height, such as an empty
        // dialog.
        val bitmap = Bitmap.createBitmap(width, root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${++shots}-$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $file")
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped, as are blank texts.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("   ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
