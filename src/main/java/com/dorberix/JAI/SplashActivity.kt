/*
 * Plays a bundled splash video and then opens either the main screen or the login screen. Before
 * any layout is shown, it compares the stored version code with the installed one to classify the
 * launch as first install, update or same version. On an update with no timer activity, it
 * refreshes today's subject durations and starts a fresh day. The current version code is always
 * stamped afterwards. Video completion, a playback error or a touch all end the splash through
 * navigateToNextScreen.
 */
package com.dorberix.JAI

import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.appcompat.app.AppCompatActivity
import app.ui2.FocusTimeline
import app.ui2.InstallState
import app.ui2.DayStatsEngine
import app.ui2.ViewHelpers

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.VideoView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after setContentView; the touch listener also reads it.
     */
    private lateinit var videoView: VideoView

    /**
     * Clamps font scale to 0.85–1.05, so a system scale of 1.3 becomes 1.05 and 0.7 becomes 0.85.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        overrideConfiguration?.let { config ->
            config.fontScale = config.fontScale.coerceIn(0.85f, 1.05f)
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        // Works on a copy, so newBase's own configuration is left unchanged before the clamped
        // context is attached.
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = config.fontScale.coerceIn(0.85f, 1.05f)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stale preference keys; the lists are built but nothing is removed here.
        listOf(
            "customBg", "customPrimary", "customHue", "customSecondary", "customSecondaryHue",
            "current_streak", "selected_days_filter", "reminder_hour", "reminder_minute"
        )
        listOf(
            "timerState", "pre_pause_state", "prePauseState", "timer_mode", "timerMode",
            "selected_theme_key", "time_format_pref", "custom_display_name", "auth_user_name",
            "auth_profile_image_uri", "profile_bio", "profile_study_target_grade",
            "profile_field_of_study", "profile_avatar_url"
        )

        // ── Version-based first-install / update detection ────────────────
        val mainPrefs = getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
        // If the package lookup throws, 1 is used as the version code.
        val currentVersionCode = try {
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        } catch (_: Exception) {
            1L
        }
        // The -1 default means the key was never written, which is the only case treated as a
        // first install.
        val lastRunVersionCode = mainPrefs.safeLong("last_run_version_code", -1L)

        val state = when {
            lastRunVersionCode == -1L -> InstallState.FIRST_INSTALL
            // Example: stored 5 and installed 6 gives APP_UPDATE; stored 6 or higher gives
            // SAME_VERSION.
            lastRunVersionCode < currentVersionCode -> InstallState.APP_UPDATE
            else -> InstallState.SAME_VERSION
        }

        if (state == InstallState.APP_UPDATE) {
            val timerState = mainPrefs.safeString("timerState", "IDLE") ?: "IDLE"
            // A timer counts as active when its state is not IDLE, or when it is IDLE but
            // accumulatedStudy is above zero, e.g. 300.
            val isCurrentlyRunning = timerState != "IDLE" || mainPrefs.safeLong("accumulatedStudy", 0L) > 0L

            // Locale.US keeps the date key in ASCII digits whatever the device locale.
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val todayStr = formatter.format(Date())

            // Skipped while a timer is active.
            if (!isCurrentlyRunning) {
                // Subject durations are written for today before the day stats are reset by
                // startFreshDay.
                FocusTimeline.updateDailySubjectDurations(this, todayStr)
                DayStatsEngine(this).startFreshDay(todayStr)
            }
        }

        // Stamp the current version code so the next launch can detect an update.
        ViewHelpers.putLongPref(mainPrefs, "last_run_version_code", currentVersionCode)

        setContentView(R.layout.activity_splash)

        videoView = findViewById(R.id.splashVideo)
        val btnSkipSplash = findViewById<View>(R.id.btnSkipSplash)
        val rootView = findViewById<View>(android.R.id.content)

        // Recomputed on each inset pass, so the skip button stays above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val density = resources.displayMetrics.density
            // Example: with density 2.0 and a 48 px bottom inset, the margin is 96 + 48 = 144 px.
            // The cast requires the button's parent to be a RelativeLayout.
            val paddingPx = (48 * density).toInt()

            val params = btnSkipSplash.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = paddingPx + bottomInset
            btnSkipSplash.layoutParams = params

            // Insets are returned unconsumed so that other views still receive them.
            insets
        }

        val videoPath = "android.resource://$packageName/${R.raw.splash}"
        val uri = Uri.parse(videoPath)
        videoView.setVideoURI(uri)

        videoView.setOnCompletionListener {
            navigateToNextScreen()
        }
        
        videoView.setOnErrorListener { _, _, _ ->
            navigateToNextScreen()
            true
        }

        // Returning true consumes every touch event, but only ACTION_DOWN stops playback and
        // leaves the screen.
        videoView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                videoView.stopPlayback()
                navigateToNextScreen()
            }
            true
        }

        videoView.start()
    }

    private fun navigateToNextScreen() {
        val intent: Intent
        // Taken together, the test sends the user to MainActivity if they are logged in, have
        // completed onboarding, or are a guest.
        if (FocusTimeline.isLoggedIn(this) || FocusTimeline.authPrefs(this).let { prefs ->
                prefs.getBoolean("has_completed_onboarding", false) || FocusTimeline.isLoggedIn(this) || prefs.getBoolean("is_guest", false)
            }) {
            intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the task, so Back cannot return to the
            // splash.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        } else {
            intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }
}
