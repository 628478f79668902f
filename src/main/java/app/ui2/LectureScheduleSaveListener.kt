/*
 * Save handler for the lecture dialog. It builds both times from the hour and minute fields,
 * rejects blank values or an end that does not come after the start, then rereads the stored list.
 * It replaces the entry with the edited item's id or appends a new one. The list is saved through
 * the fragment before reminders are rescheduled, and the dialog closes only after a successful
 * save.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.emoji2.text.PlannerStore
import com.dorberix.JAI.LectureScheduleItem
import kotlin.jvm.internal.Ref

// Validates the dialog fields, adds or updates the lecture entry, saves the list, closes the dialog and refreshes the planner.
class LectureScheduleSaveListener(
    val nameEdit: EditText,
    val startHourEdit: EditText,
    val startMinuteEdit: EditText,
    val startTimeRef: Ref.BooleanRef,
    val endHourEdit: EditText,
    val endMinuteEdit: EditText,
    val endTimeRef: Ref.BooleanRef,
    val tagHolder: Ref.ObjectRef<*>,
    val fragment: PlannerFragment,
    val editingItem: LectureScheduleItem?,
    val dialog: Dialog,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val context: Context  = fragment.mainActivity
        // The name is trimmed and cut to 100 characters before use.
        val lectureName   = nameEdit.text.toString().trim().take(100)
        // A blank string from formatTime is treated as a missing field by the check below.
        val formattedStartTime = PlannerFragment.formatTime(startHourEdit, startMinuteEdit, startTimeRef.element)
        val formattedEndTime   = PlannerFragment.formatTime(endHourEdit, endMinuteEdit, endTimeRef.element)
        val selectedTag        = tagHolder.element as String?

        // Validation
        if (lectureName.isBlank() ||
            formattedStartTime.isBlank() ||
            formattedEndTime.isBlank()
        ) {
            ToastHelper.show(context, "Please fill all fields", Toast.LENGTH_SHORT)
            return
        }
        val startMinutes = TimerHelpers.parseMinutes(formattedStartTime)
        val endMinutes   = TimerHelpers.parseMinutes(formattedEndTime)
        // Equal start and end minutes are rejected, as is a time that parseMinutes cannot read
        // (null); both cases show the same message and keep the dialog open.
        if (startMinutes == null || endMinutes == null || endMinutes <= startMinutes) {
            ToastHelper.show(context, "End time must be after start time", Toast.LENGTH_SHORT)
            return
        }

        // Load existing schedules
        val prefs = context.getSharedPreferences("StudyTimerPrefs", 0)
        // The list is reread from preferences on each save; a missing key falls back to an empty
        // JSON array, giving an empty list.
        val existing = PlannerFragment.parseLectureSchedules(prefs.getString("lecture_schedules_json", "[]") ?: "[]").toMutableList()

        // Save
        if (editingItem != null) {
            val index = existing.indexOfFirst { it.id == editingItem.id }
            // If the edited id is no longer stored, nothing is replaced, but the unchanged list is
            // still saved and the dialog still closes.
            if (index != -1) {
                existing[index] = editingItem.copy(
                    name    = lectureName,
                    start = formattedStartTime,
                    end     = formattedEndTime,
                    tag              = selectedTag,
                )
            }
        } else {
            existing.add(
                LectureScheduleItem(
                    name     = lectureName,
                    start = formattedStartTime,
                    end       = formattedEndTime,
                    tag                = selectedTag,
                )
            )
        }

        fragment.saveLectureSchedules(existing)
        PlannerStore.scheduleLectureReminders(context)

        dialog.dismiss()
        fragment.refreshSchedules()
    }
}
