/*
 * Mirrors a switch into a shared BooleanRef and shows the container while the switch is checked.
 * When unchecked, the container is set to GONE, so it takes no layout space. Every kind runs the
 * same code, so kind does not change the behaviour.
 */
package app.ui2

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class VisibilityToggleListener(
    private val enabledRef: Ref.BooleanRef,
    private val container: LinearLayout,
    private val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        when (kind) {
            0 -> {
                enabledRef.element = checked
                container.visibility = if (checked) View.VISIBLE else View.GONE
            }

            1 -> {
                enabledRef.element = checked
                container.visibility = if (checked) View.VISIBLE else View.GONE
            }

            2 -> {
                enabledRef.element = checked
                container.visibility = if (checked) View.VISIBLE else View.GONE
            }

            else -> {
                enabledRef.element = checked
                container.visibility = if (checked) View.VISIBLE else View.GONE
            }
        }
    }
}
