/*
 * Changes the stored daily study goal by a fixed step when a button is clicked. The current goal
 * comes from daily_goal_secs, is migrated from daily_goal_minutes or falls back to a default, and
 * is then shifted by offsetSecs. The result is written under three keys, sent to PlannerStore for
 * today, and shown in goalLabel through MainActivity.formatGoalLabel.
 */
package app.ui2

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.emoji2.text.PlannerStore
import com.dorberix.JAI.MainActivity
import util.FormatUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max

class DailyGoalClickListener(
    val prefs: SharedPreferences,
    val offsetSecs: Long,
    val host: DashboardController,
    val goalLabel: TextView,
    val activity: MainActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        var currentGoal: Long = if (prefs.contains("daily_goal_secs")) prefs.getLong("daily_goal_secs", 0L) else 0L
        if (currentGoal <= 0) {
            // Fall back to the stored minutes value (saved back as seconds), else two hours
            currentGoal = if (prefs.contains("daily_goal_minutes")) {
                val minutes = prefs.getInt("daily_goal_minutes", 0)
                if (minutes > 0) {
                    val migratedGoal = minutes * 60L
                    ViewHelpers.putLongPref(prefs, "daily_goal_secs", migratedGoal)
                    migratedGoal
                } else {
                    2L * 60 * 60
                }
            } else {
                2L * 60 * 60
            }
        }
        // The goal never drops below 900 seconds: 1200 with an offset of -900 gives max(900, 300)
        // = 900.
        val newGoal = max(15L * 60, currentGoal + offsetSecs)
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayKey = FormatUtils.formatToday(formatter)
        prefs.edit()
            .putLong("daily_goal_secs", newGoal)
            .putInt("daily_goal_minutes", (newGoal / 60).toInt())
            .putLong("${todayKey}_goal_secs", newGoal)
            .apply()
        PlannerStore.recordDailyGoal(host.activity, todayKey, newGoal)
        val formattedGoalLabel = activity.formatGoalLabel(newGoal)
        goalLabel.setText(formattedGoalLabel)
    }
}
