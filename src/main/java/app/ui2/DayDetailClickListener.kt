/*
 * Handles taps in the planner dashboard in one of two modes, chosen by which public constructor
 * built the listener. Both constructors pack their arguments into the same generic fields, and
 * onClick casts them back to the types that mode expects. Mode 0 checks an edited start/end range
 * against the other blocks, then saves it, closes the dialog and runs the optional callback. Mode
 * 1 records the tapped date in a shared reference and fills a date/status label and a note view
 * from the day's snapshot or the goal. It then shows the detail panel and asks the controller to
 * schedule the goal for that date.
 */
package app.ui2

import actions.Action
import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dorberix.JAI.BlockInfo
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.PlannerGoal
import com.dorberix.JAI.PlannerGoalSnapshot
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Mode 0 saves an edited block time range; mode 1 shows a goal's details for a tapped day. */
class DayDetailClickListener private constructor(
    val mode: Int,
    val firstValue: Serializable,
    val secondValue: Any,
    val host: Any?,
    val dateText: String?,
    val block: Any,
    val isToday: Boolean,
    val dialogOrView: KeyEvent.Callback,
    val callback: Any?,
    val label: TextView,
    val button: Any,
    val list: Any,
) : View.OnClickListener {

    /**
     * The end time goes into firstValue and the start time into secondValue, so onClick reads them
     * in that order.
     */
    constructor(
        end: Calendar,
        start: Calendar,
        controller: DashboardController,
        dateText: String,
        block: BlockInfo,
        isToday: Boolean,
        dialog: Dialog,
        onSaved: Action?,
        timeLabel: TextView,
        timeButton: Button,
        blocks: ArrayList<*>,
    ) : this(0, end, start, controller, dateText, block, isToday, dialog, onSaved, timeLabel, timeButton, blocks)

    /**
     * This overload stores its arguments in different slots: noteView goes in dialogOrView,
     * detailPanel in callback, dateView in label, the controller in button and the parser in list.
     */
    constructor(
        selectedDate: Ref.ObjectRef<String?>,
        dateText: String?,
        snapshots: LinkedHashMap<String?, PlannerGoalSnapshot>,
        status: GoalStatus?,
        goal: PlannerGoal,
        isToday: Boolean,
        layout: FrameLayout,
        dateView: TextView,
        noteView: TextView,
        detailPanel: LinearLayout,
        controller: DashboardController,
        dateFormat: SimpleDateFormat,
    ) : this(1, selectedDate, snapshots, status, dateText, goal, isToday, noteView, detailPanel, dateView, controller, dateFormat)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val end = firstValue as Calendar
                val start = secondValue as Calendar
                val controller = host as DashboardController
                val activity: MainActivity = controller.activity
                val blockInfo = block as BlockInfo
                val dialog = dialogOrView as Dialog
                val onSaved = callback as Action?
                val timeButton = button as Button
                val blocks = list as ArrayList<*>
                // Equal times are rejected too: a start and end both at the same instant fail this
                // check.
                if (end.timeInMillis <= start.timeInMillis) {
                    // After either rejection the dialog stays open, and refreshTimeRange gets the
                    // same arguments in both branches.
                    DashboardController.refreshTimeRange(start, end, label, timeButton, blocks)
                    ToastHelper.show(activity, "End time must be after start time", Toast.LENGTH_SHORT)
                } else if (DashboardController.hasTimeConflict(start, end, blocks)) {
                    DashboardController.refreshTimeRange(start, end, label, timeButton, blocks)
                    ToastHelper.show(activity, "Cannot save: changed time conflicts with existing time", Toast.LENGTH_SHORT)
                } else {
                    // This step needs dateText to be non-null or it throws. Saving comes before
                    // the dismiss, and onSaved runs last, so the callback runs after the new range
                    // has been saved.
                    controller.saveBlockTime(dateText!!, blockInfo, isToday, start.timeInMillis, end.timeInMillis)
                    dialog.dismiss()
                    onSaved?.invoke()
                }
            }
            else -> {
                val selectedDate = firstValue as Ref.ObjectRef<String?>
                val snapshots = secondValue as LinkedHashMap<String?, PlannerGoalSnapshot>
                val status = host as GoalStatus?
                val goal = block as PlannerGoal
                val noteView = dialogOrView as TextView
                val detailPanel = callback as LinearLayout
                val controller = button as DashboardController
                val dateFormat = list as SimpleDateFormat
                // This writes through the shared reference, so code holding the same ObjectRef
                // sees the newly tapped date.
                selectedDate.element = dateText
                // The lookup gives null when the date has no snapshot, and each branch below then
                // falls back to the goal's own values.
                val snapshot = snapshots[dateText]
                val statusText = when (status) {
                    // For example, with no snapshot and a goal target of 60, this reads "Goal
                    // Achieved (60m target)". For DEFICIT with a snapshot of actual 30 and target
                    // 45, it reads "Incomplete (30/45m)".
                    GoalStatus.ACHIEVED -> "Goal Achieved (${snapshot?.targetMinutes ?: goal.targetMinutes}m target)"
                    GoalStatus.DEFICIT -> "Incomplete (${snapshot?.actualMinutes ?: 0}/${snapshot?.targetMinutes ?: goal.targetMinutes}m)"
                    GoalStatus.NOT_COMPLETED -> "Missed Goal (0/${snapshot?.targetMinutes ?: goal.targetMinutes}m completed)"
                    GoalStatus.NOT_SCHEDULED -> "Not Scheduled for this day"
                    // A null status means no tracked state. Today then counts as in progress, and
                    // any other day is outside tracking.
                    null -> if (isToday) "Today (In Progress)" else "Outside Active Tracking"
                }
                val formatter: DateFormat = SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault())
                // Falls back to the raw date text when it cannot be parsed
                val formattedDate = runCatching { formatter.format(dateFormat.parse(dateText)!!) }.getOrDefault(dateText)
                // The label joins the long-form date and the status with a bullet character.
                label.text = "$formattedDate \u2022 $statusText"
                // Note precedence: a non-blank snapshot note comes first, then a non-blank goal
                // note, then the fixed message.
                val note = snapshot?.note?.takeIf { it.isNotBlank() }
                    ?: goal.note.takeIf { it.isNotBlank() }
                    ?: "No specific notes recorded for this date."
                noteView.text = note
                detailPanel.visibility = View.VISIBLE
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // This runs on every tap, after the UI has been updated, and it throws if dateText
                // is null.
                controller.scheduleGoal(goal.id, goal.title, goal.note, goal.subjectId, dateText!!, goal.targetMinutes)
            }
        }
    }
}
