/*
 * Cancels the lecture-end dialog's auto-dismiss timer when the dialog closes, and clears the
 * activity's dialog reference.
 */
package app.ui2

import android.app.Dialog
import android.content.DialogInterface
import android.os.CountDownTimer
import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Ref

class LectureEndDismissListener(
    private val autoDismissTimer: Ref.ObjectRef<CountDownTimer?>,
    private val owner: PlannerFragment,
    private val dialog: Dialog,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        val activity: MainActivity = owner.mainActivity
        autoDismissTimer.element?.cancel()
        // Identity check, so a newer lecture-end dialog stored on the activity is not cleared.
        if (activity.lectureEndDialog === this.dialog) {
            activity.lectureEndDialog = null
        }
    }
}
