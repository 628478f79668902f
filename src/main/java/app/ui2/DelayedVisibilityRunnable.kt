/*
 * Deferred UI action whose behaviour is fixed by which public constructor built it. The
 * MainActivity form reports a cloud restore result. The CollapsibleSection form shows or hides
 * that section.
 */
package app.ui2

import android.view.KeyEvent
import android.view.View
import com.dorberix.JAI.MainActivity

class DelayedVisibilityRunnable private constructor(
    val kind: Int,
    val flag: Boolean,
    val target: KeyEvent.Callback
) : Runnable {
    constructor(activity: MainActivity, restored: Boolean) : this(0, restored, activity)

    constructor(section: CollapsibleSection, visible: Boolean) : this(1, visible, section)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                if (flag) {
                    ToastHelper.show(activity, "Cloud backup restored successfully!", 0)
                    // After a successful restore, the tab page cache is cleared and stats are
                    // marked dirty before navigating back to the current panel, so that panel does
                    // not reuse pages cached before the restore.
                    activity.tabPageCache.clear()
                    activity.setStatsDirty(true)
                    activity.navigateToPanel(activity.currentPanel)
                } else {
                    ToastHelper.show(activity, "No cloud backup found or restore failed", 0)
                }
            }
            else -> (target as CollapsibleSection).visibility = if (flag) View.VISIBLE else View.GONE
        }
    }
}
