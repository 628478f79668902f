package app.ui2

import android.widget.Button
import android.widget.CheckBox
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dorberix.JAI.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/** The goals planned for [dateKey] (by date, by weekday, or as recorded that day). */
fun DashboardController.showDayPlan(dateKey: String, dayLabel: String) {
    // dateKey must be yyyy-MM-dd. A key that cannot be parsed throws here.
    val day = Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateKey)!! }
    val recorded = parsePlannerSnapshots(prefs().getString("${dateKey}_planner_snapshot", "[]") ?: "[]")
    // A snapshot recorded that day wins, with its ✓ marks. Otherwise the list is goals dated that
    // day or repeating on its weekday. DAY_OF_WEEK − 1 gives 0 for Sunday through 6 for Saturday.
    val lines = if (recorded.isNotEmpty()) recorded.map { "${if (it.isAchieved) "✓" else "○"} ${it.title}" }
    else loadGoals().filter { it.targetDate == dateKey || (day.get(Calendar.DAY_OF_WEEK) - 1) in it.repeatDays }.map { "○ ${it.title}" }
    // An empty plan still opens the dialog, with a single placeholder line.
    FocusTimeline.showInfoDialog(activity, activity.themeCoordinator, "Plan: $dayLabel", lines.ifEmpty { listOf("No goals planned") }.joinToString("\n"), "Close")
}

/** Marks the chip of the [selected] category among [chips] (one chip per entry of [categories]). */
fun DashboardController.Companion.refreshCategoryChips(chips: ArrayList<TextView>, categories: List<*>, selected: Ref.ObjectRef<String?>, owner: DashboardController) =
    chips.forEachIndexed { i, chip -> styleToggleLabel(owner, chip, categories.getOrNull(i) == selected.element) }

/** Marks the button of the [selected] group; each group is a (key, label) pair. */
fun DashboardController.Companion.refreshGroupButtons(buttons: ArrayList<TextView>, groups: List<*>, selected: Ref.ObjectRef<Any?>, owner: DashboardController) =
    buttons.forEachIndexed { i, button -> styleToggleLabel(owner, button, (groups.getOrNull(i) as? Pair<*, *>)?.first == selected.element) }

/** Takes part in the leaderboard again: stored, the switch in [switchRef] on, [container] shown, synced. */
fun DashboardController.Companion.applyLeaderboardOptIn(host: MainActivity, switchRef: Ref.ObjectRef<Any?>, container: LinearLayout) {
    // Stored first, so the preference is set even if [switchRef] holds no CompoundButton.
    LeaderboardPrefs.setParticipating(host, true)
    (switchRef.element as? CompoundButton)?.isChecked = true
    // The container shows again even when the switch was not found.
    container.visibility = View.VISIBLE
    // Runs MainSyncTask mode 9 on the IO dispatcher, off the main thread.
    CoroutineScope(Dispatchers.IO).launch(block = MainSyncTask(host, null, 9))
    ToastHelper.show(host, "Leaderboard participation resumed", Toast.LENGTH_SHORT)
}

/** The stats highlights that can be pinned to the overview. */
val STATS_HIGHLIGHTS = listOf(
    HighlightOption("active_days", "📅 Active days", "Days you studied"),
    HighlightOption("best_day", "🏆 Best day", "Your longest day"),
    HighlightOption("goal_success", "🎯 Goal success", "Days the daily goal was reached"),
    HighlightOption("avg_session", "⏱️ Average session", "Length of a focus session"),
    HighlightOption("this_week", "📈 This week", "Against last week"),
)

/** The keys of the pinned highlights in their order; all of them until some are chosen. */
fun DashboardController.pinnedHighlights(): List<String> {
    // With no stored order, every highlight is pinned, in list order.
    val stored = JSONArray(prefs().getString("pinned_highlights_order", null) ?: return STATS_HIGHLIGHTS.map { it.key })
    // Stored keys no longer in STATS_HIGHLIGHTS are dropped. A stored empty array gives no pins,
    // not all of them.
    return (0 until stored.length()).map { stored.getString(it) }.filter { key -> STATS_HIGHLIGHTS.any { it.key == key } }
}

/** Picks the highlights to pin (at least two; MultiActionClickListener 16 saves them). */
fun DashboardController.showHighlightsPicker() {
    // A LinkedHashSet keeps the pinned order. Newly checked highlights go to the end.
    val selected = LinkedHashSet(pinnedHighlights())
    val theme = activity.themeCoordinator
    val box = LinearLayout(activity)
    val dialog = AnimationUtils.dialog(activity, theme, box)
    box.addView(TextView(activity).apply { text = "Pinned highlights"; textSize = 16f; setTextColor(theme.accentColor) })
    STATS_HIGHLIGHTS.forEach { option ->
        box.addView(CheckBox(activity).apply {
            text = "${option.title}\n${option.subtitle}"
            setTextColor(theme.textColor)
            isChecked = option.key in selected
            // Only the set changes here. Nothing is stored until Save.
            setOnCheckedChangeListener { _, on -> if (on) selected.add(option.key) else selected.remove(option.key) }
        })
    }
    box.addView(Button(activity).apply { text = "Save"; setOnClickListener(MultiActionClickListener(selected, this@showHighlightsPicker, STATS_HIGHLIGHTS, prefs(), dialog)) })
    dialog.show()
}
