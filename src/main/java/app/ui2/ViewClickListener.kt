package app.ui2

import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.dorberix.JAI.BlockInfo

/**
 * One click listener for several screens; caseIndex selects the behaviour and decides how target
 * and extra are cast.
 */
class ViewClickListener : View.OnClickListener {
    private val target: Any?
    private val extra: Any?
    private val flag: Boolean
    private val caseIndex: Int

    /**
     * Study room entry, case 0; when flag is true the click does nothing.
     */
    constructor(flag: Boolean, target: StudyRoomsScreen, extra: StudyRoom) {
        this.target = target; this.extra = extra; this.flag = flag; this.caseIndex = 0
    }

    constructor(caseIndex: Int, target: Any?, extra: Any?, flag: Boolean) {
        this.target = target; this.extra = extra; this.flag = flag; this.caseIndex = caseIndex
    }

    /**
     * Subject tag row, case 2; flag means the tag is locked to a scheduled class.
     */
    constructor(target: LinearLayout, flag: Boolean, extra: DashboardController) {
        this.target = target; this.extra = extra; this.flag = flag; this.caseIndex = 2
    }

    override fun onClick(view: View) {
        when (caseIndex) {
            0 -> {
                val s = target as StudyRoomsScreen
                val r = extra as StudyRoom
                if (!flag) {
                    s.requireGoogleSignIn("enter this study room", RoomEntryAction(s, 2, r))
                }
            }
            1 -> {
                val f = target as BlockSelectionHandler
                val b = extra as BlockInfo
                f.invoke(b, flag)
            }
            2 -> {
                val lineView = target as LinearLayout
                val o = extra as DashboardController
                val act = o.activity
                lineView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                if (flag) {
                    ToastHelper.show(act, "Subject tag is locked to the scheduled class", Toast.LENGTH_SHORT)
                } else {
                    act.showSubjectPickerDialog()
                }
            }
            else -> {
                val dialog = target as Dialog
                val owner = extra as DashboardController
                dialog.dismiss()
                owner.applyToggle(!flag)
            }
        }
    }
}
