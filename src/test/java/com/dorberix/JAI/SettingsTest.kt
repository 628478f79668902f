/*
 * Drives MainActivity under Robolectric to check that the settings screens write the expected
 * shared-preference keys and that the stored values reach the visible UI. The helpers find views
 * by their exact displayed text in a depth-first walk, click them and then drain the main looper
 * so posted work runs before each assertion. Most tests build a fresh activity, open the settings
 * hub through the bottom tab bar and then open a tab row. Dialogs are read through the latest
 * dialog's decor view. Work that finishes off the main thread is awaited by sleeping and idling
 * the looper in a loop.
 */
package com.dorberix.JAI

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import app.ui2.MainSection
import app.ui2.PreviewImageView
import app.ui2.Screen
import app.ui2.WallpaperManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The same preference file the app writes, taken from the Robolectric application, so
     * assertions read back exactly what the UI stored.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)

    /**
     * Pre-order depth-first search that returns the first TextView, including subclasses such as
     * Button or Switch, whose text equals label exactly, or null if none does. The match is exact,
     * so tab rows must be given with their two spaces and chevron.
     */
    private fun find(root: View, label: String): View? {
        if (root is TextView && root.text.toString() == label) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), label)?.let { return it }
        return null
    }

    /**
     * Lazily yields the root, then every descendant in pre-order; a view that is not a ViewGroup
     * yields only itself.
     */
    private fun allViews(root: View): Sequence<View> =
        sequenceOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { allViews(g.getChildAt(it)) } } ?: emptySequence())

    private fun tap(root: View, label: String) {
        // Asserting first makes a missing label fail with its name instead of a null-pointer
        // exception from the !! below.
        assertNotNull("no view shows \"$label\"", find(root, label))
        find(root, label)!!.performClick()
        // Runs the runnables a click handler posts, so state such as preferences or the current
        // panel has settled before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    /** Starts the main screen and opens the settings tab [tab] from the hub. */
    private fun openSettings(tab: String? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 4 is the fifth bottom tab, which the next line checks is the settings screen.
        main.bottomTabBar.getChildAt(4).performClick()
        assertEquals(Screen.SETTINGS, main.currentPanel)
        // With no tab given, the activity stays on the hub.
        if (tab != null) tap(main.panelContainer, "$tab  ›")
        return main
    }

    /**
     * Fails with a null-pointer exception if no dialog with a window has been shown yet.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun hubOpensATabAndBackReturnsToTheHubThenToFocus() {
        val main = openSettings("Timer")
        assertEquals(MainSection.TIMER, main.currentSettingsTab)
        // The first back press closes the tab to the hub; the second leaves settings for the focus
        // screen.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainSection.HUB, main.currentSettingsTab)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.FOCUS, main.currentPanel)
    }

    @Test
    fun switchesStoreTheirKeysAndBothAutoBreakSwitchesShareOne() {
        val main = openSettings("Timer")
        tap(main.panelContainer, "Auto-start breaks")
        assertTrue(prefs.getBoolean("auto_break_enabled", false))
        // A listener built on the same preferences clears the key the timer switch set, so both
        // auto-break switches write one key.
        app.ui2.PreferenceToggleListener(prefs, 3).onCheckedChanged(null, false)
        assertFalse(prefs.getBoolean("auto_break_enabled", true))
        // Freedom mode hides the pomodoro options.
        val overtime = find(main.panelContainer, "Overtime after a session")!!
        tap(main.panelContainer, "Freedom mode")
        assertTrue(prefs.getBoolean("pomodoro_freedom_mode", false))
        // The hidden view is the switch's row, its parent, not the text itself.
        assertEquals(View.GONE, (overtime.parent as View).visibility)
        // Back to the hub first, because the Stats row is only shown there.
        main.onBackPressedDispatcher.onBackPressed()
        tap(main.panelContainer, "Stats  ›")
        tap(main.panelContainer, "Focus heatmap")
        // Reading with a default of true proves the tap really wrote false rather than leaving the
        // key unset.
        assertFalse(prefs.getBoolean("show_focus_heatmap", true))
    }

    @Test
    fun theStatsSwitchesHideTheHeatmapAndDrawTheSubjectsAsADonut() {
        // Seeds time for one subject under today's snapshot key, so the stats screen has data to
        // chart.
        app.ui2.SubjectStore.recordSubjectTime(600L, RuntimeEnvironment.getApplication(), "math", StatsSnapshot.KEY_FORMAT.format(java.util.Date()))
        val main = openSettings("Stats")
        tap(main.panelContainer, "Focus heatmap")
        tap(main.panelContainer, "Donut chart style")
        // Index 2 opens the stats screen, as the next assertion checks.
        main.bottomTabBar.getChildAt(2).performClick()
        assertEquals(Screen.STATS, main.currentPanel)
        assertEquals(null, find(main.panelContainer, "🔥 Study heatmap"))
        // The chart is found by its content description, not by text; exactly one must exist.
        val charts = ArrayList<View>().also { main.panelContainer.findViewsWithText(it, "Subject donut chart", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertEquals(1, charts.size)
    }

    @Test
    fun swatchSetsTheAccentColourAndTheme() {
        val main = openSettings("Appearance")
        tap(main.panelContainer, "🌙 Dark")
        assertEquals("DARK", prefs.getString("activeBgMode", null))
        assertTrue(main.themeCoordinator.isDark())
        // single() fails if no swatch or more than one carries this description.
        val swatch = ArrayList<View>().also { main.panelContainer.findViewsWithText(it, "#10B981", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        swatch.performClick()
        // The Long literal with full alpha becomes a negative Int, matching how the colour is
        // stored; the default of 0 makes a missing write fail.
        assertEquals(0xFF10B981.toInt(), prefs.getInt("accent_color", 0))
        assertEquals(0xFF10B981.toInt(), main.themeCoordinator.accentColor)
    }

    @Test
    fun pickedImageBecomesTheWallpaperAndSolidRestoresTheTheme() {
        val main = openSettings("Wallpaper")
        tap(main.panelContainer, "🖼 Choose wallpaper")
        tap(dialogView(), "📷 Custom image")
        // The picker launch is recorded by the shadow activity instead of really starting
        // anything.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // A real 8x8 PNG, so decoding the picked image succeeds.
        val picked = File(main.cacheDir, "photo.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked image shows in a preview first; its Apply sets it.
        while (ShadowDialog.getLatestDialog()?.isShowing != true) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle() }
        tap(dialogView(), "Apply")
        assertEquals("STATIC", prefs.getString("wallpaper_type", null))
        assertTrue(WallpaperManager.getCustomWallpaperFile(main).exists())

        tap(main.panelContainer, "🖼 Choose wallpaper")
        tap(dialogView(), "⬛ Solid background")
        assertEquals("NONE", prefs.getString("wallpaper_type", null))
        // Choosing the solid background also deletes the stored custom image.
        assertFalse(WallpaperManager.getCustomWallpaperFile(main).exists())
    }

    @Test
    fun dimSliderStoresAUserDimClampedToOne() {
        val main = openSettings("Wallpaper")
        tap(main.panelContainer, "Adjust dim level")
        // Opening the dim row makes exactly one SeekBar reachable.
        val seek = allViews(main.panelContainer).filterIsInstance<SeekBar>().single()
        assertEquals(View.VISIBLE, (seek.parent as View).visibility)
        seek.progress = 70
        // Setting progress in code does not call the stop-tracking callback, so it is invoked
        // directly; progress 70 is stored as 0.7.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals(0.7f, WallpaperManager.getDimAlpha(main), 0.001f)
        assertTrue(prefs.getBoolean("wallpaper_user_set_dim", false))
        // Out-of-range values are clamped: 1.5 reads back as 1 and -0.2 as 0.
        WallpaperManager.setDimAlpha(main, 1.5f, userSet = true)
        assertEquals(1f, WallpaperManager.getDimAlpha(main), 0f)
        WallpaperManager.setDimAlpha(main, -0.2f, userSet = true)
        assertEquals(0f, WallpaperManager.getDimAlpha(main), 0f)
    }

    @Test
    fun profileKeepsDraftsPicksAnAvatarAndSignsOut() {
        val main = openSettings("Profile")
        val name = allViews(main.panelContainer).filterIsInstance<EditText>().first { it.hint == "Display name" }
        name.setText("Ada")
        // The draft is written on every text change, with no save step.
        assertEquals("Ada", prefs.getString("__draft_profile_name__", null))

        tap(main.panelContainer, "Change photo")
        val request = shadowOf(main).nextStartedActivityForResult
        // Three arbitrary bytes; the test only checks that a file is created at the avatar path.
        val picked = File(main.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(File(main.filesDir, "profile_avatar.jpg").exists())

        tap(main.panelContainer, "Sign out")
        // Confirms the sign-out dialog through its positive button.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Signed out to a guest: the app stays on the settings (ActionRunner kind 1).
        assertTrue(app.ui2.FocusTimeline.isGuest(main) && !app.ui2.FocusTimeline.isLoggedIn(main))
        assertEquals(app.ui2.Screen.SETTINGS, main.currentPanel)
        assertEquals("Signed out successfully", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun feedbackIsSentThenTheCooldownAndDailyQuotaHold() {
        // Stopped in the finally block, so a failed assertion never leaves it running.
        val server = StubServer(RuntimeEnvironment.getApplication())
        try {
            val main = openSettings()
            tap(main.panelContainer, "🐞 Report a bug / Send feedback")
            val report = ShadowDialog.getLatestDialog()
            // Text fields in view order; the second receives the report text.
            val fields = allViews(report.window!!.decorView).filterIsInstance<EditText>().toList()
            fields[1].setText("The timer skips a second")
            // The category chips mark the one picked.
            tap(report.window!!.decorView, "Feature Request")
            // The picked chip gets a background while the others have none.
            assertNotNull(find(report.window!!.decorView, "Feature Request")!!.background)
            assertEquals(null, find(report.window!!.decorView, "Bug Report")!!.background)
            tap(report.window!!.decorView, "🚀 Submit Report")
            val deadline = System.currentTimeMillis() + 10_000
            // Submission completes asynchronously; the test polls for up to 10 seconds until the
            // submission time is stored.
            while (prefs.getLong("last_feedback_submission_epoch", 0L) == 0L && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
            }
            assertTrue(prefs.getLong("last_feedback_submission_epoch", 0L) > 0L)
            assertFalse(report.isShowing)
            // The report dialog closes and another dialog with a close button appears.
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn))

            // Within 5 minutes the next report waits.
            tap(main.panelContainer, "🐞 Report a bug / Send feedback")
            val submit = find(dialogView(), "🚀 Submit Report") as Button
            // Inside the cooldown the button is disabled; the test re-enables and clicks it to
            // reach the wait message.
            assertFalse(submit.isEnabled)
            submit.isEnabled = true
            submit.performClick()
            // With a five-minute cooldown and only seconds elapsed, the remaining time reads as 4
            // minutes.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait 4m"))

            // Past the cooldown, the 10th report of the day was the last.
            val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
            // A timestamp of 1 puts the last submission far in the past, so only the daily count
            // of 10 can block; commit() writes synchronously before the next tap.
            prefs.edit().putLong("last_feedback_submission_epoch", 1L).putInt("submissions_count_$today", 10).commit()
            tap(main.panelContainer, "🐞 Report a bug / Send feedback")
            tap(dialogView(), "🚀 Submit Report")
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Daily submission limit reached"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun supportFeedbackFallsBackToEmailWhenTheBackendFails() {
        // Points the backend at a local address so the request fails and the email fallback runs.
        prefs.edit().putString("backend_url", "http://127.0.0.1:9").commit()
        val main = openSettings()
        tap(main.panelContainer, "✉ Contact support")
        val support = dialogView()
        allViews(support).filterIsInstance<EditText>().single().setText("Sync stopped working")
        tap(support, "○  Study rooms")
        tap(support, "Submit Report")
        var chooser: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (chooser == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            // Each call pops the next started intent; the chooser wraps the email intent in
            // EXTRA_INTENT.
            chooser = shadowOf(main).nextStartedActivity
        }
        val email = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Sync stopped working\n"))
        // The subject includes the category picked above.
        assertEquals("[StudyTimer Feedback - Study rooms] v3.3.5", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun theStoredFontIsAppliedToThePanels() {
        prefs.edit().putString("app_custom_font_id", "serif_default").commit()
        // Clears the cached font id, so the stored id is read again when the screen builds.
        app.ui2.FontManager.cachedFontId = null
        val main = openSettings()
        val tab = find(main.panelContainer, "Settings") as TextView
        // Compares with what FontManager returns for the same id and style.
        assertEquals(app.ui2.FontManager.getTypeface(main, "serif_default", android.graphics.Typeface.NORMAL), tab.typeface)
    }

    @Test
    fun textTurnsDarkOnlyOverALightLittleDimmedWallpaper() {
        val context = RuntimeEnvironment.getApplication()
        // A light preset with a low dim gives dark text; raising the dim or switching to a dark
        // preset gives white.
        WallpaperManager.setPreset(context, "bright_day")
        WallpaperManager.setDimAlpha(context, 0.1f, userSet = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(android.graphics.Color.rgb(0x1C, 0x1C, 0x1E), main.themeCoordinator.textColor)
        WallpaperManager.setDimAlpha(context, 0.4f, userSet = true)
        // Re-reads the wallpaper settings so the text colour is recomputed.
        main.updateWallpaperLayer()
        assertEquals(android.graphics.Color.WHITE, main.themeCoordinator.textColor)
        WallpaperManager.setPreset(context, "dark_night")
        WallpaperManager.setDimAlpha(context, 0.1f, userSet = true)
        main.updateWallpaperLayer()
        assertEquals(android.graphics.Color.WHITE, main.themeCoordinator.textColor)
    }

    @Test
    fun hueSliderSetsTheNewSubjectsColour() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.ui2.ActivityHolder(main).showAddSubjectDialog(null)
        val dialog = dialogView()
        val hue = allViews(dialog).filterIsInstance<SeekBar>().single()
        hue.progress = 120
        // The listener is called directly with fromUser true, since setting progress in code is
        // not a user change.
        shadowOf(hue).onSeekBarChangeListener.onProgressChanged(hue, 120, true)
        val label = allViews(dialog).filterIsInstance<TextView>().single { it.text.startsWith("Subject Color:") }
        // The regex allows only a narrow band of hex colours; on failure the message shows the
        // actual label.
        assertTrue(label.text.toString(), Regex("Subject Color: #[4-5][0-9A-F]F[0-2][4-5][0-9A-F]").matches(label.text))
    }

    @Test
    fun aPickedFontIsStoredAndShowsAtOnce() {
        val main = openSettings("Appearance")
        tap(main.panelContainer, "Aa  Choose font style")
        // A tap on the font's row (the name sits in its text column).
        (find(dialogView(), "Classic Editorial")!!.parent.parent as View).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("serif_default", prefs.getString("app_custom_font_id", null))
        assertEquals("Classic Editorial applied!", ShadowToast.getTextOfLatestToast())
        val tab = find(main.panelContainer, "Settings") as TextView
        assertEquals(app.ui2.FontManager.getTypeface(main, "serif_default", android.graphics.Typeface.NORMAL), tab.typeface)
    }

    @Test
    fun leavingTheLeaderboardAsksFirstAndJoiningIsDirect() {
        val main = openSettings("Rooms")
        val optIn = find(main.panelContainer, "Take part in the leaderboard") as android.widget.CompoundButton
        // The click is intercepted: the switch stays on while a confirmation asks first.
        optIn.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(optIn.isChecked)
        tap(dialogView(), "Cancel")
        // Cancel keeps both the switch and the stored flag on.
        assertTrue(optIn.isChecked && prefs.getBoolean("leaderboard_participating", true))
        optIn.performClick()
        ShadowLooper.idleMainLooper()
        tap(dialogView(), "Pause Participation")
        // Confirming turns both off.
        assertFalse(optIn.isChecked || prefs.getBoolean("leaderboard_participating", true))
        optIn.performClick()
        ShadowLooper.idleMainLooper()
        // Rejoining needs no dialog; one click stores true.
        assertTrue(prefs.getBoolean("leaderboard_participating", false))
    }

    @Test
    fun pinnedHighlightsNeedTwoAndKeepTheirOrder() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateToPanel(Screen.STATS)
        tap(main.panelContainer, "📌 Choose highlights")
        val boxes = allViews(dialogView()).filterIsInstance<android.widget.CheckBox>().toList()
        // Every box is cleared first, so only the boxes ticked below count.
        boxes.forEach { it.isChecked = false }
        boxes[4].isChecked = true
        tap(dialogView(), "Save")
        // A single pick is rejected with a toast.
        assertEquals("Select at least 2 highlights", ShadowToast.getTextOfLatestToast())
        boxes[1].isChecked = true
        tap(dialogView(), "Save")
        // The stored JSON array holds exactly the two ticked entries.
        assertEquals("[\"best_day\",\"this_week\"]", prefs.getString("pinned_highlights_order", null))
        assertNotNull(find(main.panelContainer, "📌 Choose highlights"))
        // An unpinned highlight no longer shows on the stats screen.
        assertTrue(allViews(main.panelContainer).none { it is TextView && it.text.startsWith("📅 Active days") })
    }

    @Test
    fun liveAndPictureWallpapersApplyFromTheSheetAndKeepAUserDim() {
        val main = openSettings("Wallpaper")
        tap(main.panelContainer, "🖼 Choose wallpaper")
        val sheet = dialogView()
        (find(sheet, "Cosmic")!!.parent as View).performClick()
        assertEquals("LIVE_COSMIC", prefs.getString("wallpaper_type", null))
        (find(sheet, "Dark Night Sky")!!.parent as View).performClick()
        assertEquals("PRESET" to "dark_night", prefs.getString("wallpaper_type", null) to prefs.getString("wallpaper_preset_id", null))
        // Without a user-set dim, the preset applies a dim of 0.35.
        assertEquals(0.35f, WallpaperManager.getDimAlpha(main), 0.001f)
        assertEquals("Dark Night Sky applied", ShadowToast.getTextOfLatestToast())
        // A dim the user set stays when another picture is applied.
        WallpaperManager.setDimAlpha(main, 0.6f, userSet = true)
        (find(sheet, "Cozy Cat")!!.parent as View).performClick()
        // The user-set dim of 0.6 survives applying another picture.
        assertEquals(0.6f, WallpaperManager.getDimAlpha(main), 0.001f)
    }

    /** Two fingers at distance [span] around (200, 200). */
    private fun pinch(view: View, action: Int, span: Float) {
        // Pointer ids 0 and 1 identify the two fingers.
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        // The fingers sit symmetrically on the line y = 200, span apart; for example, span 100
        // puts them at x = 150 and x = 250.
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 200 - span / 2; y = 200f }, MotionEvent.PointerCoords().apply { x = 200 + span / 2; y = 200f })
        val t = SystemClock.uptimeMillis()
        // The event is passed straight to onTouchEvent with a pointer count of 2.
        view.onTouchEvent(MotionEvent.obtain(t, t, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun wallpaperPreviewZoomsByPinchingWithinBounds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val image = PreviewImageView(main).apply { setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) }
        // Gives the view a 400 by 400 size so it has bounds to scale within.
        image.layout(0, 0, 400, 400)
        // Second finger down: the pointer index 1 is shifted into the action.
        pinch(image, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f)
        // The span grows from 120 to 1200 in steps of 20, twelve times the starting 100.
        for (span in 120..1200 step 20) pinch(image, MotionEvent.ACTION_MOVE, span.toFloat())
        // The scale must reach at least 2 but never exceed maxScale.
        assertTrue(image.scale in 2f..image.maxScale)
    }
}
