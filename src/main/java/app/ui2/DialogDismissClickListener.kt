/*
 * On click, every kind dismisses the dialog and then runs the callback, but only kinds other than
 * 0 and 1 first play a clock-tick haptic.
 */
package app.ui2

import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View

class DialogDismissClickListener(
	val dialog: Dialog,
	val callback: () -> Unit,
	val kind: Int,
) : View.OnClickListener {
	override fun onClick(view: View) {
		when (kind) {
			0 -> {
				dialog.dismiss()
				callback.invoke()
			}
			1 -> {
				dialog.dismiss()
				callback.invoke()
			}
			else -> {
				view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
				dialog.dismiss()
				callback.invoke()
			}
		}
	}
}
