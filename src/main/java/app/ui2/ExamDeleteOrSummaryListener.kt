/*
 * One listener serves two unrelated buttons: the private constructor keeps four untyped slots, and
 * kind decides how onClick casts them. Kind 3 reads the slots as activity, theme, exam and dialog;
 * any other kind reads them as flag, button, theme and converter.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.emoji2.text.PlannerStore
import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Kind 3 deletes an exam countdown and closes its detail dialog; kind 6 flips the adjust-time
 * dialog's "also update the leaderboard summary" switch.
 */
class ExamDeleteOrSummaryListener private constructor(val first: Any, val second: Any, val third: Any, val fourth: Any, val kind: Int) : View.OnClickListener {
    constructor(activity: MainActivity, theme: ThemeCoordinator, exam: ExamCountdown, dialog: Dialog, kind: Int) : this(activity as Any, theme, exam, dialog, kind)
    constructor(flag: Ref.BooleanRef, button: TextView, theme: ThemeCoordinator, dp: DpToPx, kind: Int) : this(flag as Any, button, theme, dp as Any, kind)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        if (kind == 3) {
            val activity = first as MainActivity
            val exam = third as ExamCountdown
            // Rewrites the whole countdown list without the entries that carry this exam's id; if
            // none match, the same list is saved back.
            PlannerStore.saveExamCountdowns(activity, PlannerStore.loadExamCountdowns(activity).filter { it.id != exam.id })
            (fourth as Dialog).dismiss()
            ToastHelper.show(activity, "Exam countdown deleted", Toast.LENGTH_SHORT)
            activity.refreshStatsPanel()
        } else {
            val flag = first as Ref.BooleanRef
            // The caller's Ref is flipped before restyling, so the label shows the new state and
            // whoever holds the Ref sees it.
            flag.element = !flag.element
            FocusTimeline.styleSummaryToggle(flag, second as TextView, third as ThemeCoordinator, fourth as DpToPx)
        }
    }
}
