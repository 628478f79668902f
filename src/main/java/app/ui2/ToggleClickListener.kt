/*
 * Sets a shared boolean flag from a button click and then runs whatever callback updateUI holds at
 * that moment. Mode 1 sets the flag true, and every other mode sets it false.
 */
package app.ui2

import android.view.View
import kotlin.jvm.internal.Ref

class ToggleClickListener(
    val flag: Ref.BooleanRef,
    val updateUI: Ref.ObjectRef<() -> Unit>,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                flag.element = false
                updateUI.element.invoke()
            }
            1 -> {
                flag.element = true
                updateUI.element.invoke()
            }
            else -> {
                flag.element = false
                updateUI.element.invoke()
            }
        }
    }
}
