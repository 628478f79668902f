package app.ui2

import android.view.View

/**
 * The kind is kept but does not change behaviour; every kind runs the same action.
 */
class RunActionClickListener(
    val kind: Int,
    val action: () -> Unit
) : View.OnClickListener {

    // Every kind runs the same action
    override fun onClick(v: View?) {
        when (kind) {
            0 -> action.invoke()
            else -> action.invoke()
        }
    }
}
