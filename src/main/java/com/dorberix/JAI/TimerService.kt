/*
 * onStartCommand reads the timer state from preferences on each call and passes it to
 * onStateChange. It then rebuilds the ongoing notification and calls startForeground. A lecture
 * start first writes its session into those preferences. A session end only runs the completion
 * work and reports IDLE. onStateChange compares each state with lastState, which lives only in
 * memory, so it acts once per real change within one service instance.
 */
package com.dorberix.JAI

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.ui2.PresenceUpdater
import app.ui2.SubjectStore
import app.ui2.TimerCompleteCoroutine
import app.ui2.TimerPauseResumeCoroutine
import app.ui2.TrackFeatureCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps a session going while the app is closed: a foreground service whose notification shows the
 * running time. The timer state lives in StudyTimerPrefs (`timerState`, `lastTimestamp`,
 * `accumulatedStudy`, `focus_remaining_secs`, ...), from which MainActivity takes it up again.
 * ACTION_START_LECTURE starts a lecture session from the timetable, on its subject; ACTION_SESSION_END tells of a
 * finished session. Each change of state is logged (AnalyticsLogger) and posted to the study room
 * and the leaderboard (PresenceUpdater).
 */
class TimerService : Service() {
    /** The session's study time in seconds. */
    var accumulatedStudy: Long = 0L
    /** The timer state at the last start command. */
    private var lastState: String? = null
    /**
     * SupervisorJob keeps one failed logging or presence coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
        if (intent?.action == ACTION_SESSION_END) {
            // The extras default to 0 seconds and completed = true, and this path builds no
            // notification.
            launch(TimerCompleteCoroutine(this, intent.getLongExtra("duration_secs", 0L), intent.getBooleanExtra("completed", true),
                prefs.safeString("timer_mode", "SUBJECT") ?: "SUBJECT", null))
            onStateChange(prefs, "IDLE")
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_START_LECTURE) {
            val secs = intent.getLongExtra("LECTURE_REMAINING_SECS", 0L)
            // These writes land before the reads below, so this same call shows the lecture as
            // STUDYING, with its countdown and title.
            prefs.edit().putString("timer_mode", "LECTURE").putString("timerMode", "LECTURE")
                .putLong("focus_countdown_secs", secs).putLong("focus_remaining_secs", secs)
                .putString("lecture_title", intent.getStringExtra("LECTURE_TITLE"))
                .putString("selected_subject_id", intent.getStringExtra("LECTURE_SUBJECT_ID"))
                .putLong("lastTimestamp", System.currentTimeMillis())
                .putString("timerState", "STUDYING").commit()
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Focus timer", NotificationManager.IMPORTANCE_LOW))
        }
        accumulatedStudy = prefs.safeLong("accumulatedStudy", 0L)
        val state = prefs.safeString("timerState", "IDLE") ?: "IDLE"
        val last = prefs.safeLong("lastTimestamp", System.currentTimeMillis())
        onStateChange(prefs, state)
        // The chronometer counts down during a break or in COUNTDOWN or LECTURE mode, and counts
        // up otherwise.
        val countdown = state == "BREAK" || prefs.safeString("timer_mode", "SUBJECT") in listOf("COUNTDOWN", "LECTURE")
        // The lecture title is shown only in LECTURE mode; in every other mode the text is the app
        // name.
        val builder = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_tab_focus).setOngoing(true)
            .setContentTitle(when (state) { "STUDYING" -> "Studying"; "BREAK" -> "On a break"; "PAUSED" -> "Paused"; else -> "Focus timer" })
            .setContentText(prefs.safeString("lecture_title", null)?.takeIf { prefs.safeString("timer_mode", "") == "LECTURE" } ?: "JAI Study Timer")
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        // Only STUDYING and BREAK get a running chronometer; PAUSED and IDLE show the title alone.
        if (state == "STUDYING" || state == "BREAK") {
            val remaining = prefs.safeLong(if (state == "BREAK") "break_remaining_secs" else "focus_remaining_secs", 0L)
            // When counting down, the target is last + remaining·1000, so 1500 s left gives a
            // target 25 minutes after last. When counting up, the base is last − accumulated·1000,
            // so 600 s already studied shows 10:00 at last.
            builder.setUsesChronometer(true).setChronometerCountDown(countdown)
                .setWhen(if (countdown) last + remaining * 1000L else last - prefs.safeLong("accumulatedStudy", 0L) * 1000L)
        }
        startForeground(NOTIFICATION_ID, builder.build())
        // START_STICKY asks the system to restart the service after it is killed; the state is
        // then read back from preferences.
        return START_STICKY
    }

    /** Logs a start, pause, resume or break, and posts whether the user studies now. */
    private fun onStateChange(prefs: SharedPreferences, state: String) {
        val previous = lastState
        lastState = state
        // A repeated command with an unchanged state logs nothing and posts no presence.
        if (previous == state) return
        // The order of these checks matters. PAUSED is checked first, so PAUSED→BREAK logs a
        // resume, not a break. BREAK→STUDYING logs nothing. A start is logged only from IDLE or
        // from a fresh instance.
        when {
            state == "PAUSED" -> launch(TimerPauseResumeCoroutine(this, null, 0))
            previous == "PAUSED" -> launch(TimerPauseResumeCoroutine(this, null, 1))
            state == "BREAK" -> launch(TrackFeatureCoroutine(this, "break", null, 0))
            state == "STUDYING" && (previous == null || previous == "IDLE") ->
                launch(TrackFeatureCoroutine(this, prefs.safeString("timer_mode", "SUBJECT"), null, 1))
        }
        val subject = SubjectStore.currentSubject(this)
        // Presence is posted on every change, as studying only for STUDYING, with the current
        // subject's name and color.
        scope.launch { PresenceUpdater(this@TimerService, state == "STUDYING", subject.name, subject.colorHex).run() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(block: Function2<Any?, Any?, Any?>) {
        // Runs the given coroutine object on the IO scope by treating it as the suspend block that
        // scope.launch takes.
        scope.launch(block = block as suspend CoroutineScope.() -> Unit)
    }

    companion object {
        const val ACTION_SESSION_END = "com.dorberix.JAI.ACTION_SESSION_END"
        const val ACTION_START_LECTURE = "com.dorberix.JAI.ACTION_START_LECTURE"
        private const val CHANNEL = "focus_timer"
        private const val NOTIFICATION_ID = 1001
    }
}
