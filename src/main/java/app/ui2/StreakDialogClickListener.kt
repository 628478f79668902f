/*
 * Handles the streak-protection dialog. Both kinds do the same steps: freeze the given date,
 * recompute the stats, show a confirming toast, close the dialog and show the stats panel. They
 * differ only in the toast text: one reports yesterday protected, the other today set as a rest
 * day.
 */
package app.ui2

import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast

class StreakDialogClickListener(
    val owner: PlannerFragment,
    val date: String,
    val dialog: Dialog,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                val activity = owner.activity
                AnimationUtils.freezeDate(activity, date)
                val statsEngine = activity.statsEngine
                // Recomputes after freezeDate so the new stats include the frozen date; the stored
                // accumulatedStudy total defaults to 0 when the key is absent.
                statsEngine.recompute(statsEngine.prefs.getLong("accumulatedStudy", 0L))
                ToastHelper.show(activity, "❄️ Yesterday protected! Streak preserved.", Toast.LENGTH_SHORT)
                dialog.dismiss()
                activity.navigateToPanel(Screen.STATS)
            }
            else -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                val activity = owner.activity
                AnimationUtils.freezeDate(activity, date)
                val statsEngine = activity.statsEngine
                statsEngine.recompute(statsEngine.prefs.getLong("accumulatedStudy", 0L))
                ToastHelper.show(activity, "❄️ Today set as rest day! Streak preserved.", Toast.LENGTH_SHORT)
                dialog.dismiss()
                activity.navigateToPanel(Screen.STATS)
            }
        }
    }
}
