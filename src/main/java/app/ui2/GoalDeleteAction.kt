/*
 * Deletes one session goal everywhere it is stored locally, then notifies and syncs. The goal list
 * is filtered and saved through the owner, and every preference key ending in _planner_snapshot is
 * rewritten without that goal. Only after those writes does it show a toast, call onDelete and
 * start a cloud sync.
 */
package app.ui2

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class GoalDeleteAction(
    private val owner: DashboardController,
    private val goalId: String,
    private val goalTitle: String,
    private val onDelete: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val act = owner.activity
        val prefs = act.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val rawGoals = prefs.getString("session_goals_json", "[]") ?: "[]"
        val currentGoals = act.loadSessionGoalsFromJson(rawGoals).filter { it.id != goalId }
        owner.saveSessionGoals(currentGoals)

        val editor = prefs.edit()
        // Keys are read from prefs.all while changes go to a single editor, so the loop is not
        // affected by its own edits. A snapshot list left empty has its key removed rather than
        // stored as an empty array.
        prefs.all.keys.forEach { key ->
            if (key.endsWith("_planner_snapshot")) {
                val rawSnapshot = prefs.getString(key, null) ?: return@forEach
                val snapshots = parsePlannerSnapshots(rawSnapshot).filter { it.goalId != goalId }
                if (snapshots.isEmpty()) {
                    editor.remove(key)
                } else {
                    val arr = JSONArray()
                    snapshots.forEach { snapshot ->
                        val obj = JSONObject()
                        obj.put("goalId", snapshot.goalId)
                        obj.put("title", snapshot.title)
                        obj.put("targetMinutes", snapshot.targetMinutes)
                        obj.put("completed", snapshot.completed)
                        obj.put("checkedAt", snapshot.checkedAt)
                        obj.put("isAchieved", snapshot.isAchieved)
                        arr.put(obj)
                    }
                    editor.putString(key, arr.toString())
                }
            }
        }
        // apply updates the in-memory preferences at once, so the sync launched below already sees
        // the removal.
        editor.apply()

        ToastHelper.show(act, "Deleted '$goalTitle' from history tracker", Toast.LENGTH_SHORT)
        onDelete()
        CoroutineScope(Dispatchers.IO).launch { CloudSyncHelper.syncAll(owner.activity) }
    }
}
