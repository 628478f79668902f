/*
 * Handles a button in a guide dialog. Mode 0 records has_seen_app_guide in StudyTimerPrefs and
 * then dismisses the dialog, mode 1 dismisses it and opens the editor with null, and any other
 * mode dismisses it and refreshes the controller.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.view.View

class AppGuideButtonListener(
    val dialog: Dialog,
    val activity: DashboardController,
    val mode: Int
) : View.OnClickListener {

    /**
     * The two-argument form fixes mode at 0.
     */
    constructor(activity: DashboardController, dialog: Dialog) : this(dialog, activity, 0)

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val prefs = activity.activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("has_seen_app_guide", true).apply()
                dialog.dismiss()
            }
            1 -> {
                dialog.dismiss()
                activity.openEditor(null)
            }
            else -> {
                dialog.dismiss()
                activity.refresh()
            }
        }
    }
}
