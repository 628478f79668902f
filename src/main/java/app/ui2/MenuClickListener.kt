package app.ui2

import com.dorberix.JAI.MainActivity

/**
 * type 0..4 map to fixed actions; any other value opens settings on the tab matching the current
 * panel.
 */
internal class MenuClickListener(private val type: Int, private val mainActivity: MainActivity) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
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
            // Types 0..2 give no haptic tick; the rest do.
            v?.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
            mainActivity.startActivity(android.content.Intent(mainActivity, com.dorberix.JAI.LoginActivity::class.java))
            return
        }
        if (type == 4) {
            v?.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
            mainActivity.currentSettingsTab = MainSection.PROFILE
            mainActivity.navigateToPanel(Screen.SETTINGS)
            return
        }
        v?.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
        // Screens without a matching settings tab fall back to the hub tab.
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
