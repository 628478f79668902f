/*
 * Clicking calls owner.dismiss(null), and both mode branches do the same thing.
 */
package app.ui2

import android.view.View
import app.ui.ScheduleController

class OwnerDismissListener(
    val owner: ScheduleController,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> owner.dismiss(null)
            else -> owner.dismiss(null)
        }
    }
}
