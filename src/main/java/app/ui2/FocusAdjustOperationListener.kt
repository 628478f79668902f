/*
 * Click handler that stores a mode in a shared IntRef (0 or 1 as given, 2 for any other kind) and
 * then invokes the Function0 held in the other Ref; the write comes first, so the callback sees
 * the new mode.
 */
package app.ui2

import android.view.View
import kotlin.jvm.internal.Ref

class FocusAdjustOperationListener(
    val actionMode: Ref.IntRef,
    val updateUI: Ref.ObjectRef<*>,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
                this.actionMode.element = 0
                (this.updateUI.element as Function0<*>).invoke()
            }
            1 -> {
                this.actionMode.element = 1
              (this.updateUI.element as Function0<*>).invoke()
            }
            else -> {
                this.actionMode.element = 2
               (this.updateUI.element as Function0<*>).invoke()
            }
        }
    }
}
