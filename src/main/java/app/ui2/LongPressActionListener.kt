/*
 * Long-press listener that routes by actionKind: 0 opens block actions for a text and a BlockInfo,
 * and any other value opens goal actions for a MatrixGoalItem with a DismissAction wrapping the
 * dialog. The untyped fields are cast per branch, so their types must match actionKind.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import com.dorberix.JAI.BlockInfo

class LongPressActionListener(
    private val owner: Any,
    private val item: Any,
    private val info: Any,
    private val flag: Boolean,
    private val actionKind: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (actionKind) {
            0 -> {
                val planner = owner as PlannerFragment
                val text = item as String
                val blockInfo = info as BlockInfo
                planner.showBlockActions(text, blockInfo, flag, DefaultValueSupplier.noop_0)
            }
            else -> {
                val planner = owner as PlannerFragment
                val goal = item as MatrixGoalItem
                val dialog = info as Dialog
                planner.showGoalActions(goal.id, goal.title, DismissAction(dialog, planner, flag))
            }
        }
        // Returning true consumes the long press, so no click follows it.
        return true
    }
}
