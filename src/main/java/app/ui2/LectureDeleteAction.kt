/*
 * Removes the tapped lecture from the schedule by id, saves the remaining list through the owner,
 * closes the dialog, then refreshes the displayed schedules.
 */
package app.ui2

import android.app.Dialog
import com.dorberix.JAI.LectureScheduleItem

class LectureDeleteAction(
    private val lectures: List<LectureScheduleItem>,
    private val owner: DashboardController,
    private val dialog: Dialog,
    private val item: LectureScheduleItem
) : () -> Unit {
    override fun invoke() {
        val remaining = lectures.filter { it.id != item.id }
        owner.updateLectureSchedule(remaining)
        dialog.dismiss()
        owner.refreshSchedules()
    }
}
