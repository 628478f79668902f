/*
 * On click, kind 22 hands the dialog and view to MainActivity.handleDialogClick; every other kind
 * only dismisses the dialog.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import com.dorberix.JAI.MainActivity

class CloseButtonClickListener(
    val dialog: Dialog,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            22 -> MainActivity.handleDialogClick(this.dialog, view)
            else -> {
                this.dialog.dismiss()
               }
        }
    }
}
