package com.dorberix.JAI

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** Shows the daily study reminder, the lecture start and planner goal alarms (PlannerStore.scheduleDailyReminder, PlannerStore.scheduleLectureReminders, PlannerStore.scheduleGoalReminder). */
class GoalReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val (id, title, text) = when (intent.action) {
            ACTION_DAILY_REMIND -> Triple(2001, "Time to study", "Your daily study session is waiting.")
            ACTION_LECTURE_REMIND -> Triple(3000, "Lecture starting", intent.getStringExtra("LECTURE_TITLE") ?: "")
            "com.dorberix.JAI.ACTION_GOAL_ITEM_REMIND" -> (intent.getStringExtra("goal_title") ?: "Planner goal").let {
                Triple((intent.getStringExtra("goal_id") ?: it).hashCode(), it, "Time to work on your goal")
            }
            else -> return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Study reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = PendingIntent.getActivity(context, 0, Intent(context, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        manager.notify(id, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_tab_focus)
            .setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).build())
    }

    companion object {
        const val ACTION_DAILY_REMIND = "com.dorberix.JAI.ACTION_DAILY_REMIND"
        const val ACTION_LECTURE_REMIND = "com.dorberix.JAI.ACTION_LECTURE_REMIND"
        private const val CHANNEL = "study_reminders"
    }
}
