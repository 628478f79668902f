/*
 * Flips one planner goal's completed flag, then brings the stored list, reminders and visible row
 * in line with it. The change goes into the shared goals list, is saved through the controller,
 * and the goal's reminder is cancelled or rescheduled before the goals are synced. Row views are
 * found by tags built from the goal id, so a row without a given tagged view is skipped. The
 * header counts are then recomputed over all goals, reading minutes from progressByGoal, which
 * this action does not change, and the activity's live stats views are refreshed last.
 */
package app.ui2

import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.emoji2.text.PlannerStore
import com.dorberix.JAI.PlannerGoal
import java.util.LinkedHashSet
import java.util.LinkedHashMap

// Toggles a goal's completed state, persists the goal list, then patches the affected views in place.
internal class GoalToggleAction(
    private val goals: ArrayList<PlannerGoal>,
    private val screen: DashboardController,
    private val progressByGoal: LinkedHashMap<String, GoalProgress>,
    private val goal: PlannerGoal,
    private val accentColor: Int,
    private val chips: LinkedHashMap<String, ProgressState>,
    private val container: LinearLayout
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        // The goal is matched by id rather than by reference, because each toggle replaces the
        // list entry with a copy. An id that is no longer in the list leaves everything untouched.
        val index = goals.indexOfFirst { it.id == goal.id }
        if (index == -1) return
        val old = goals[index]
        // completedAt is stamped with the current time when the goal becomes complete and reset to
        // 0 when it is reopened. For example, completed=false becomes completed=true with
        // completedAt=now.
        val updated = old.copy(completed = !old.completed, completedAt = if (old.completed) 0L else now)
        goals[index] = updated
        // The list is saved before reminders and views change, so the stored state already matches
        // what the row is about to show.
        screen.saveSessionGoals(goals)
        val act = screen.activity
        if (updated.completed) {
            // A completed goal loses its reminder. A reopened goal gets one back only if its
            // reminder is enabled.
            PlannerStore.cancelGoalReminder(act, updated.id)
        } else if (updated.reminderEnabled) { PlannerStore.scheduleGoalReminder(act, updated) }
        syncGoals(act, goals)
        // Patch the row UI in place based on the new completed state
        val actual = progressByGoal[goal.id]?.actualMinutes ?: 0
        // With a target, minutes decide first. Reaching the target shows a green check whatever
        // the flag says, marking the goal done short of the target shows a red cross, and anything
        // else shows no mark. For example, target 60, actual 30 and completed gives a cross with
        // "30/60m". Without a target, the completed flag alone decides.
        val newChip = if (goal.targetMinutes > 0) {
            if (actual >= goal.targetMinutes) ProgressState(true, "✓", "$actual/${goal.targetMinutes}m", 0xFF22C55E.toInt())
            else if (updated.completed) ProgressState(true, "✕", "$actual/${goal.targetMinutes}m", 0xFFEF4444.toInt())
            else ProgressState(false, "", "$actual/${goal.targetMinutes}m", accentColor)
        } else if (updated.completed) ProgressState(true, "✓", if (actual > 0) "${actual}m" else "Done", 0xFF22C55E.toInt())
        else ProgressState(false, "", if (actual > 0) "${actual}m" else "Mark Done", accentColor)
        // Replaces the goal's entry in the shared chips map so that it holds the new state.
        chips[goal.id] = newChip
        // Update the check button
        container.findViewWithTag<TextView>("goal_check_${goal.id}")?.apply {
            text = newChip.label
            textSize = if (newChip.label == "✕") 12f else 13f
            // An active chip fills the circle with its colour. An inactive one uses colour 0,
            // which is transparent, and keeps only an accent outline.
            val fillColor = if (newChip.active) newChip.progress else 0
            val textColor = if (newChip.active) newChip.progress else accentColor
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fillColor); setStroke(act.dp(2), textColor) }
        }
        // Update the title text decoration
        container.findViewWithTag<TextView>("goal_title_${goal.id}")?.apply {
            setTextColor(if (newChip.active) act.tintedColor(act.themeCoordinator.primaryTextColor, 120) else act.themeCoordinator.primaryTextColor)
            // The strike-through bit is set or cleared with a mask, so other paint flags are kept.
            paintFlags = if (newChip.active) paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        // Update the progress chip
        container.findViewWithTag<TextView>("goal_chip_${goal.id}")?.apply {
            // The chip is hidden only for an inactive goal that has no target and no recorded
            // minutes.
            visibility = if (newChip.active || goal.targetMinutes > 0 || actual > 0) View.VISIBLE else View.GONE
            text = newChip.progressText
            setTextColor(newChip.progress)
            background = act.themeCoordinator.roundedBackground(act.tintedColor(newChip.progress, 50), 8f)
        }
        // Hide the action view when completed
        container.findViewWithTag<View>("goal_action_${goal.id}")?.apply { visibility = if (!newChip.active) View.VISIBLE else View.GONE }
        // Update the mini progress bar in the row
        container.findViewWithTag<ProgressBar>("goal_minibar_${goal.id}")?.apply { progressTintList = ColorStateList.valueOf(newChip.progress) }
        // Update the completion stats header
        val completedCount = goals.filter { val progress = progressByGoal[it.id]; if (it.targetMinutes > 0) (progress?.actualMinutes ?: 0) >= it.targetMinutes else it.completed }.mapTo(LinkedHashSet<String>()) { it.id }.size
        val totalGoals = goals.size
        // The count above treats a goal with a target as done once its minutes reach the target,
        // and any other goal by its flag. Collecting ids into a set drops duplicate ids. Integer
        // division rounds down, so 2 of 3 gives 66%. An empty list gives 0 instead of dividing by
        // zero.
        val completionPct = if (totalGoals > 0) completedCount * 100 / totalGoals else 0
        // Green appears only when every goal counts as done. An empty list keeps the accent
        // colour.
        val progressColor = if (completionPct >= 100 && totalGoals > 0) 0xFF43D36E.toInt() else accentColor
        container.findViewWithTag<TextView>("planner_completed_text")?.text = "$completedCount of $totalGoals completed"
        container.findViewWithTag<TextView>("planner_pct_text")?.apply { text = "$completionPct%"; setTextColor(progressColor) }
        container.findViewWithTag<ProgressBar>("planner_progress_bar")?.apply { progress = completionPct; progressTintList = ColorStateList.valueOf(progressColor) }
        // Runs after the list and the row views have been updated.
        act.updateStatsLiveViews()
    }
}
