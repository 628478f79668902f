package com.dorberix.JAI

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Shows a planner goal's reminder (scheduled by j_2.h0) as a notification. */
class GoalReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.dorberix.JAI.ACTION_GOAL_ITEM_REMIND") return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("goal_reminders", "Goal reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val title = intent.getStringExtra("goal_title") ?: "Planner goal"
        manager.notify((intent.getStringExtra("goal_id") ?: title).hashCode(), NotificationCompat.Builder(context, "goal_reminders")
            .setSmallIcon(R.drawable.ic_tab_planner).setContentTitle(title).setContentText("Time to work on your goal").build())
    }
}
