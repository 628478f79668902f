/*
 * One click listener serves several unrelated views, dispatching on caseIndex: 0 for a study room,
 * 1 for a block choice, 2 for the subject tag row, and any other value for a toggle dialog. The
 * typed constructors fix cases 0 and 2, while the general one takes any index. target and extra
 * are cast per case, so a mismatched pair throws ClassCastException only when clicked.
 */
package app.ui2

import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.dorberix.JAI.BlockInfo

class ViewClickListener : View.OnClickListener {
    private val target: Any?
    private val extra: Any?
    private val flag: Boolean
    private val caseIndex: Int

    constructor(flag: Boolean, target: StudyRoomsScreen, extra: StudyRoom) {
        this.target = target; this.extra = extra; this.flag = flag; this.caseIndex = 0
    }

    constructor(caseIndex: Int, target: Any?, extra: Any?, flag: Boolean) {
        this.target = target; this.extra = extra; this.flag = flag; this.caseIndex = caseIndex
    }

    constructor(target: LinearLayout, flag: Boolean, extra: DashboardController) {
        this.target = target; this.extra = extra; this.flag = flag; this.caseIndex = 2
    }

    override fun onClick(view: View) {
        when (caseIndex) {
            0 -> {
                val roomsHost = target as StudyRoomsScreen
                val tappedRoom = extra as StudyRoom
                // When flag is true the tap does nothing; otherwise entry waits behind Google
                // sign-in.
                if (!flag) {
                    roomsHost.requireGoogleSignIn("enter this study room", RoomEntryAction(roomsHost, 2, tappedRoom))
                }
            }
            1 -> {
                val blockHandler = target as BlockSelectionHandler
                val pickedBlock = extra as BlockInfo
                blockHandler.invoke(pickedBlock, flag)
            }
            2 -> {
                val lineView = target as LinearLayout
                val dashboardScreen = extra as DashboardController
                val act = dashboardScreen.activity
                lineView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // flag locks the subject tag, so the picker opens only when it is false; the
                // haptic feedback plays either way.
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
                // The dialog closes first, and the toggle receives the opposite of flag.
                owner.applyToggle(!flag)
            }
        }
    }
}
