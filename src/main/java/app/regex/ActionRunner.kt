/*
 * Runs one of several app actions, chosen by the integer kind, and casts its receiver and argument
 * to whatever that action needs. Kind 1 signs out to guest, and kind 2 starts room deletion on the
 * main thread. Kinds 3 to 5 erase a day's records or rewrite the stored goal list. Any other kind
 * hides a subject and folds its recorded time into "general". Most actions write SharedPreferences
 * first and then ask the activity to refresh, so the panels redraw after the stores change.
 */
package app.regex

import app.ui2.ActivityHolder
import android.content.Context.MODE_PRIVATE
import android.widget.LinearLayout
import android.widget.Toast
import app.ui2.DashboardController
import app.ui2.DeleteRoomBlock
import app.ui2.FocusTimeline
import app.ui2.Screen
import app.ui2.SettingsScreen
import app.ui2.StudyRoom
import app.ui2.StudyRoomsScreen
import app.ui2.SubjectStore
import app.ui2.ToastHelper
import app.ui2.timelineForDate
import androidx.emoji2.text.PlannerStore
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.PlannerGoal
import com.dorberix.JAI.SubjectTag
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receiver and argument are untyped, so a kind paired with the wrong objects fails with
 * ClassCastException only when invoked.
 */
class ActionRunner(val receiver: Any?, val kind: Int, val argument: Any?) : () -> Any? {
	override fun invoke(): Any? = when (kind) {
		1 -> {
			val activity = (receiver as SettingsScreen).activity
			FocusTimeline.signOutToGuest(activity)
			// With no callback, the default path shows a toast and returns to the settings screen.
			val onSignedOut = argument as (() -> Unit)?
			if (onSignedOut != null) {
				onSignedOut()
			} else {
				ToastHelper.show(activity, "Signed out successfully", Toast.LENGTH_SHORT)
				activity.navigateToPanel(Screen.SETTINGS)
			}
			Unit
		}
		2 -> {
			// The launch is fire-and-forget, so invoke returns Unit before DeleteRoomBlock has
			// finished.
			CoroutineScope(Dispatchers.Main).launch(block = DeleteRoomBlock(receiver as StudyRoomsScreen, argument as StudyRoom))
			Unit
		}
		3 -> {
			val dateKey = argument as String
			val ctrl = receiver as DashboardController
			val activity = ctrl.activity
			val prefs = activity.getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
			// The four day keys are the date key plus a suffix; a key K clears K_focus_total,
			// K_break_total, K_focus_manual and K_break_manual.
			prefs.edit().remove("${dateKey}_focus_total")
				.remove("${dateKey}_break_total")
				.remove("${dateKey}_focus_manual")
				.remove("${dateKey}_break_manual")
				.apply()
			// Reading and saving the timeline share one lock on FocusTimeline, so another writer
			// synchronized on it cannot slip in between the two calls.
			synchronized(FocusTimeline) {
				val timeline = FocusTimeline.getTimeline(activity)
				val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
				FocusTimeline.saveTimeline(timelineForDate(timeline, dateKey, fmt), activity)
			}
			val subjectPrefs = SubjectStore.prefs(activity)
			val dayDurations = SubjectStore.subjectDurationsForDay(activity, dateKey)
			if (dayDurations.isNotEmpty()) {
				val totalsJson = subjectPrefs.getString("subject_durations_json", "{}") ?: "{}"
				// If the totals JSON is malformed, the whole adjustment is silently skipped and
				// the totals stay as they were.
				try {
					val totals = JSONObject(totalsJson)
					for ((subjectId, dayMs) in dayDurations) {
						// The result is clamped at zero: a total of 5000 ms minus a day of 7000 ms
						// gives -2000, which becomes 0, and the key is removed instead of being
						// stored as 0.
						var remaining = totals.optLong(subjectId, 0L) - dayMs
						if (remaining < 0L) remaining = 0L
						if (remaining == 0L) {
							totals.remove(subjectId)
							continue
						}
						totals.put(subjectId, remaining)
					}
					subjectPrefs.edit().putString("subject_durations_json", totals.toString()).apply()
				} catch (e: Exception) { }
			}
			val dailyJson = subjectPrefs.getString("daily_subject_durations_json", "{}") ?: "{}"
			try {
				val daily = JSONObject(dailyJson)
				daily.remove(dateKey)
				subjectPrefs.edit().putString("daily_subject_durations_json", daily.toString()).apply()
			} catch (e: Exception) { }
			// Refreshing comes after every write, and apply() updates the in-memory preferences at
			// once, so these reads see the cleared values.
			ctrl.refreshDay(dateKey)
			activity.invalidateStatsCache()
			activity.refreshStatsPanel()
			activity.recalculateStreak()
			ToastHelper.show(activity, "Day records deleted", Toast.LENGTH_SHORT)
			Unit
		}
		4 -> {
			val item = argument as PlannerGoal
			val ctrl = receiver as DashboardController
			val activity = ctrl.activity
			val goalsJson = activity.getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
				.getString("session_goals_json", "[]") ?: "[]"
			val g = activity.loadSessionGoalsFromJson(goalsJson).toMutableList()
			// Goals match by id alone, so every goal sharing that id is dropped before its
			// reminder is cancelled.
			val newGoals = g.filter { it.id != item.id }
			ctrl.saveSessionGoals(newGoals)
			PlannerStore.cancelGoalReminder(activity, item.id)
			activity.refreshStatsPanel()
			Unit
		}
		5 -> {
			val container = argument as LinearLayout
			val ctrl = receiver as DashboardController
			val activity = ctrl.activity
			val prefs = activity.getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
			val goalsJson = prefs.getString("session_goals_json", "[]") ?: "[]"
			val goals = activity.loadSessionGoalsFromJson(goalsJson)
			// Only unfinished goals are kept, and they are saved before the list is rendered.
			val filtered = goals.filter { !it.completed }
			ctrl.saveSessionGoals(filtered)
			ctrl.renderGoalList(container)
			ToastHelper.show(activity, "Cleared completed goals", Toast.LENGTH_SHORT)
			Unit
		}
		else -> {
			val subjectId = (argument as SubjectTag).id
			val activity = (receiver as ActivityHolder).activity as MainActivity
			// "general" is never hidden or deleted because it absorbs other subjects' time; for
			// it, only navigation and the loading reset run.
			if (subjectId != "general") {
				val prefs = SubjectStore.prefs(activity)
				// The new set is written as a fresh copy with the subject added.
				val hidden = HashSet(SubjectStore.hiddenSubjects(prefs)).apply { add(subjectId) }
				prefs.edit().remove("hidden_subjects_set").putStringSet("hidden_subjects_set", hidden).apply()
				val customJson = prefs.getString("custom_subjects_json", "[]") ?: "[]"
				try {
					val customArr = JSONArray(customJson)
					val newArr = JSONArray()
					for (i in 0 until customArr.length()) {
						val obj = customArr.getJSONObject(i)
						if (obj.getString("id") == subjectId) continue
						newArr.put(obj)
					}
					prefs.edit().putString("custom_subjects_json", newArr.toString()).apply()
					// The subject cache is cleared only when the custom list was rewritten without
					// error.
					SubjectStore.cachedSubjects = null
				} catch (e: Exception) { }
				val clockPrefs = SubjectStore.prefs(activity)
				// Time recorded for the removed subject is moved over to "general"
				try {
					val durationsJson = clockPrefs.getString("subject_durations_json", "{}") ?: "{}"
					val durations = JSONObject(durationsJson)
					val subMs = durations.optLong(subjectId, 0)
					// Subject 3000 ms plus general 2000 ms gives general 5000 ms. A zero or
					// missing entry writes nothing, so a stored 0 stays.
					if (subMs > 0) {
						val genMs = durations.optLong("general", 0)
						durations.put("general", genMs + subMs)
						durations.remove(subjectId)
						clockPrefs.edit().putString("subject_durations_json", durations.toString()).apply()
					}
					val dailyJson = clockPrefs.getString("daily_subject_durations_json", "{}") ?: "{}"
					val daily = JSONObject(dailyJson)
					var changed = false
					val allKeys = daily.keys()
					while (allKeys.hasNext()) {
						val date = allKeys.next()
						// Entries that are not objects are skipped. A day that holds the subject
						// is merged even at 0 ms, which still removes its key.
						val dayObj = daily.optJSONObject(date) ?: continue
						if (!dayObj.has(subjectId)) continue
						val subDayMs = dayObj.optLong(subjectId, 0)
						val genDayMs = dayObj.optLong("general", 0)
						dayObj.put("general", genDayMs + subDayMs)
						dayObj.remove(subjectId)
						changed = true
					}
					if (changed) {
						clockPrefs.edit().putString("daily_subject_durations_json", daily.toString()).apply()
					}
				} catch (e: Exception) { }
				// Selection falls back to "general" when either the current subject or the stored
				// selection is the removed one.
				if (SubjectStore.currentSubject(activity).id == subjectId
					|| prefs.getString("selected_subject_id", "general") == subjectId) {
					SubjectStore.selectSubject(activity, "general")
				}
			}
			activity.navigateToPanel(Screen.FOCUS)
			(receiver as ActivityHolder).setLoading(false)
			Unit
		}
	}
}
