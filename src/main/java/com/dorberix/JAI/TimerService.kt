package com.dorberix.JAI

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps a session going while the app is closed: a foreground service whose notification shows the
 * running time. The timer state lives in StudyTimerPrefs (`timerState`, `lastTimestamp`,
 * `accumulatedStudy`, `focus_remaining_secs`, ...), from which MainActivity takes it up again.
 * ACTION_START_LECTURE starts a lecture session from the timetable.
 */
class TimerService : Service() {
    /** The session's study time in seconds. */
    var accumulatedStudy: Long = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
        if (intent?.action == ACTION_START_LECTURE) {
            val secs = intent.getLongExtra("LECTURE_REMAINING_SECS", 0L)
            prefs.edit().putString("timer_mode", "LECTURE").putString("timerMode", "LECTURE")
                .putLong("focus_countdown_secs", secs).putLong("focus_remaining_secs", secs)
                .putString("lecture_title", intent.getStringExtra("LECTURE_TITLE"))
                .putString("lecture_subject_id", intent.getStringExtra("LECTURE_SUBJECT_ID"))
                .putLong("lastTimestamp", System.currentTimeMillis())
                .putString("timerState", "STUDYING").commit()
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Focus timer", NotificationManager.IMPORTANCE_LOW))
        }
        accumulatedStudy = prefs.safeLong("accumulatedStudy", 0L)
        val state = prefs.safeString("timerState", "IDLE") ?: "IDLE"
        val last = prefs.safeLong("lastTimestamp", System.currentTimeMillis())
        val countdown = state == "BREAK" || prefs.safeString("timer_mode", "SUBJECT") in listOf("COUNTDOWN", "LECTURE")
        val builder = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_tab_focus).setOngoing(true)
            .setContentTitle(when (state) { "STUDYING" -> "Studying"; "BREAK" -> "On a break"; "PAUSED" -> "Paused"; else -> "Focus timer" })
            .setContentText(prefs.safeString("lecture_title", null)?.takeIf { prefs.safeString("timer_mode", "") == "LECTURE" } ?: "JAI Study Timer")
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        if (state == "STUDYING" || state == "BREAK") {
            val remaining = prefs.safeLong(if (state == "BREAK") "break_remaining_secs" else "focus_remaining_secs", 0L)
            builder.setUsesChronometer(true).setChronometerCountDown(countdown)
                .setWhen(if (countdown) last + remaining * 1000L else last - prefs.safeLong("accumulatedStudy", 0L) * 1000L)
        }
        startForeground(NOTIFICATION_ID, builder.build())
        return START_STICKY
    }

    companion object {
        const val ACTION_START_LECTURE = "com.dorberix.JAI.ACTION_START_LECTURE"
        private const val CHANNEL = "focus_timer"
        private const val NOTIFICATION_ID = 1001
    }
}
