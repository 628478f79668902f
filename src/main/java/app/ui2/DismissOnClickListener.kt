/*
 * Closes the given dialog on click. Both index branches dismiss it, so index does not change the
 * result.
 */
package app.ui2

import android.app.Dialog
import android.view.View

internal class DismissOnClickListener(
    private val dialog: Dialog,
    private val index: Int
    ) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> dialog.dismiss()
            else -> dialog.dismiss()
        }
    }
}
