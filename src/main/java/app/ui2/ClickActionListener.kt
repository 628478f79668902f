/*
 * Click handler bound to a bottom sheet: mode 0 hands the sheet and clicked view to
 * LoginActivity.onForgotPasswordClick, and every other mode dismisses the sheet.
 */
package app.ui2

import android.view.View
import com.dorberix.JAI.LoginActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class ClickActionListener(private val owner: BottomSheetDialog, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> LoginActivity.onForgotPasswordClick(owner, view)
            1 -> owner.dismiss()
            else -> owner.dismiss()
        }
    }
}
