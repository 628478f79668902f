/*
 * Handles clicks on dashboard menu items by action code. A code opens the stats or heatmap panel,
 * shows pie chart details for the current subject, opens the highlights dialog, or refreshes the
 * dashboard.
 */
package app.ui2

import android.view.View

internal class FocusMenuClickListener(
    private val owner: DashboardController,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                owner.controller.navigateToPanel(Screen.STATS)
            }
            1 -> {
                owner.controller.navigateToPanel(Screen.HEATMAP)
            }
            2 -> {
                owner.controller.showPieChartDetailsModal(subjectId = SubjectStore.currentSubjectId(), range = DashboardController.DEFAULT_RANGE)
            }
            3 -> {
                // Codes 3 and 5 both give a clock-tick haptic and then refresh, so they behave the
                // same.
                v.performHapticFeedback(
                    android.view.HapticFeedbackConstants.CLOCK_TICK
                )
                owner.refreshDashboard()
            }
            4 -> {
                owner.controller.showCustomizeHighlightsDialog()
            }
            5 -> {
                v.performHapticFeedback(
                    android.view.HapticFeedbackConstants.CLOCK_TICK
                )
                owner.refreshDashboard()
            }
            else -> {
                // Any unknown code falls back to the same pie chart modal as code 2.
                owner.controller.showPieChartDetailsModal(subjectId = SubjectStore.currentSubjectId(), range = DashboardController.DEFAULT_RANGE)
            }
        }
    }
}
