/*
 * Handles a click on a menu entry according to the type code fixed at construction. Codes 0 to 2
 * open the guide, the feedback dialog and a forced update check. Code 3 opens the login screen,
 * code 4 opens settings on the profile tab, and any other code opens settings on the tab matching
 * the current panel. Only codes 3 and above give a haptic tick first.
 */
package app.ui2

import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.View
import com.dorberix.JAI.LoginActivity
import com.dorberix.JAI.MainActivity

internal class MenuClickListener(private val type: Int, private val mainActivity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (type == 0) {
            mainActivity.showAppGuideDialog()
            return
        }
        if (type == 1) {
            mainActivity.showFeedbackReportDialog()
            return
        }
        if (type == 2) {
            mainActivity.checkForUpdates(true)
            return
        }
        if (type == 3) {
            v?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            mainActivity.startActivity(Intent(mainActivity, LoginActivity::class.java))
            return
        }
        if (type == 4) {
            v?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            mainActivity.currentSettingsTab = MainSection.PROFILE
            mainActivity.navigateToPanel(Screen.SETTINGS)
            return
        }
        v?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // Maps the visible panel to its settings section, e.g. PLANNER opens the PLANNER section;
        // unlisted panels fall back to HUB.
        val targetTab = when (mainActivity.currentPanel) {
            Screen.FOCUS -> MainSection.HUB
            Screen.PLANNER -> MainSection.PLANNER
            Screen.STATS -> MainSection.ANALYTICS
            Screen.COMMUNITY -> MainSection.COMMUNITY
            else -> MainSection.HUB
        }
        mainActivity.currentSettingsTab = targetTab
        mainActivity.navigateToPanel(Screen.SETTINGS)
    }
}
