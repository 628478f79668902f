package app.ui2

import android.app.Dialog
import android.view.View

/**
 * Both kinds freeze the given date; they differ only in the toast text.
 */
class StreakDialogClickListener(
    val owner: PlannerFragment,
    val date: String,
    val dialog: Dialog,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val b = owner
                val c = date
                val d = dialog
                view.performHapticFeedback(4)
                val b1 = b.activity
                AnimationUtils.freezeDate(b1, c)
                val h = b1.statsEngine
                // Stats are recomputed right after the freeze, so the stats panel opened below
                // already counts the frozen day.
                h.recompute(h.prefs.getLong("accumulatedStudy", 0L))
                ToastHelper.show(b1, "❄️ Yesterday protected! Streak preserved.", 0)
                d.dismiss()
                b1.navigateToPanel(Screen.STATS)
            }
            else -> {
                val b = owner
                val c = date
                val d = dialog
                view.performHapticFeedback(4)
                val b1 = b.activity
                AnimationUtils.freezeDate(b1, c)
                val h = b1.statsEngine
                h.recompute(h.prefs.getLong("accumulatedStudy", 0L))
                ToastHelper.show(b1, "❄️ Today set as rest day! Streak preserved.", 0)
                d.dismiss()
                b1.navigateToPanel(Screen.STATS)
            }
        }
    }
}
