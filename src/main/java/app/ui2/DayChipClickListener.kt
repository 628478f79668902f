/*
 * Click handler for one day chip. In single mode the shared selectedDays set becomes just this
 * day; otherwise the day is toggled, so the set may end up empty. The chip row is then
 * re-rendered.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout

class DayChipClickListener(
    private val single: Boolean,
    private val selectedDays: MutableSet<Int>,
    private val day: Int,
    private val chipRow: LinearLayout,
    private val owner: PlannerFragment,
    private val days: List<String>,
    private val dayIndex: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (single) {
            selectedDays.clear(); selectedDays.add(day)
        } else {
            if (day in selectedDays) selectedDays.remove(day) else selectedDays.add(day)
        }
        DashboardController.renderScheduleChips(dayIndex, chipRow, days, selectedDays, owner)
    }
}
