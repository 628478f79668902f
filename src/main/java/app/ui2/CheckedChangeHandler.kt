/*
 * Handles three unrelated switches, choosing behaviour from kind and casting the three loosely
 * typed arguments to what that kind expects. Kind 0 marks one lecture done or not done, kind 1
 * saves the reminder flag and schedules or cancels the daily alarm, and any other kind saves the
 * haptics flag.
 */
package app.ui2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.dorberix.JAI.GoalReminderReceiver
import com.dorberix.JAI.MainActivity
import widget.ToggleSwitch

class CheckedChangeHandler(
	val target: Any,
	val second: Any,
	val third: Any,
	val kind: Int,
) : CompoundButton.OnCheckedChangeListener {
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		when (kind) {
			0 -> {
				val planner = second as PlannerFragment
				val item = third as com.dorberix.JAI.LectureScheduleItem
				// Only the item with the same id gets the new completed flag, and order is kept;
				// with no match, the unchanged list is still passed on.
				planner.updateLectureSchedule((target as Iterable<com.dorberix.JAI.LectureScheduleItem>).map { existing ->
					if (existing.id == item.id) existing.copy(completed = isChecked) else existing
				})
			}
			1 -> {
				val anchor = second as ToggleSwitch
				val reminderContainer = third as LinearLayout
				(target as SharedPreferences).edit().putBoolean("reminder_enabled", isChecked).apply()
				if (isChecked) {
					androidx.emoji2.text.PlannerStore.scheduleDailyReminder(anchor.context)
				} else {
					// Cancel the pending daily reminder alarm
					val alarmManager = anchor.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
					val cancelIntent = Intent(anchor.context, GoalReminderReceiver::class.java).apply {
						action = "com.dorberix.JAI.ACTION_DAILY_REMIND"
					}
					// Cancel only finds an alarm whose PendingIntent matches this receiver, action
					// and request code.
					val cancelPendingIntent = PendingIntent.getBroadcast(
						anchor.context,
						2001,
						cancelIntent,
						PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
					)
					alarmManager.cancel(cancelPendingIntent)
				}
				reminderContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
			}
			else -> {
				val activity = second as MainActivity
				val anchor = third as ToggleSwitch
				(target as SharedPreferences).edit().putBoolean("haptics_enabled", isChecked).apply()
				if (isChecked) {
					// The tick plays only when haptics are turned on.
					activity.performMicroHaptic(anchor)
				}
			}
		}
	}
}
