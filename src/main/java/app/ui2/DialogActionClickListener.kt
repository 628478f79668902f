package app.ui2

import android.app.Dialog
import android.view.View
import com.dorberix.JAI.MonthBucket

/**
 * Dialog action and month card listener.
 * [0] dismisses the dialog and starts a break; otherwise opens the month dialog.
 */
class DialogActionClickListener(
    private val first: Any,
    private val second: Any,
    private val breakSecs: Long,
    private val mode: Int
) : View.OnClickListener {
    /**
     * The two constructor arguments change meaning with the mode, so a mismatched mode fails at
     * the casts.
     */
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val dialog = first as Dialog
                val fragment = second as PlannerFragment
                dialog.dismiss()
                // The dialog is dismissed before the break is started.
                fragment.mainActivity.handleStartBreakOnly(breakSecs)
            }
            else -> {
                val fragment = first as PlannerFragment
                val bucket = second as MonthBucket
                // breakSecs is passed here beside the bucket's own breakSecs, so the two values
                // are different arguments.
                fragment.mainActivity.showMonthDialog(bucket.label, breakSecs, bucket.breakSecs)
            }
        }
    }
}
