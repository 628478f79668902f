/*
 * Serves three unrelated click actions from one listener, chosen by the constructor used. The
 * calendar/label form (mode 0) opens a time picker, the subject-tag form (mode 1) selects a
 * subject chip, and the dialog/button form (mode 2) submits a profile. Each constructor stores its
 * arguments in the untyped slots first to sixth, activity and selectedSubjectId, and onClick casts
 * them back to the types that constructor put there, so a slot's meaning depends on mode. The
 * casts are unchecked, so an argument of the wrong kind fails only when the view is clicked.
 */
package app.ui2

import android.app.Dialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.R
import com.dorberix.JAI.SaveProfileCoroutine
import com.dorberix.JAI.SubjectTag
import com.dorberix.JAI.UserProfile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar

class MultiActionClickListener2 : View.OnClickListener {
    // Selects which of the three click actions this listener performs
    val mode: Int
    /**
     * Holds a different reference per mode: the chosen exam id in mode 2, the UI refresh callback
     * in mode 0, and the selected subject id in mode 1.
     */
    val selectedSubjectId: Ref.ObjectRef<Any?>
    val activity: Any
    val first: Any
    val second: Any
    val third: Any
    val fourth: Any
    val fifth: Any
    val sixth: Any

    constructor(
        dialog: Dialog,
        button: Button,
        activity: MainActivity,
        inputName: String,
        inputBio: String,
        selectedExamId: Ref.ObjectRef<Any?>,
        profile: UserProfile,
        sixth: Ref.ObjectRef<*>
    ) {
        // Slots in this mode: first is the dialog, second the button, third the name, fourth the
        // bio, fifth the profile and sixth a pending reference.
        mode = 2
        first = dialog
        second = button
        this.activity = activity
        third = inputName
        fourth = inputBio
        this.selectedSubjectId = selectedExamId
        fifth = profile
        this.sixth = sixth
    }

    constructor(
        activity: MainActivity,
        calendar: Calendar,
        firstLabel: TextView,
        format: SimpleDateFormat,
        updateUi: Ref.ObjectRef<() -> Unit>,
        otherCalendar: Calendar,
        secondLabel: TextView,
        input: EditText
    ) {
        mode = 0
        this.activity = activity
        first = calendar
        third = firstLabel
        fifth = format
        @Suppress("UNCHECKED_CAST")
        this.selectedSubjectId = updateUi as Ref.ObjectRef<Any?>
        second = otherCalendar
        fourth = secondLabel
        sixth = input
    }

    constructor(
        selectedSubjectId: Ref.ObjectRef<Any?>,
        activity: SubjectTag,
        first: Ref.ObjectRef<Any?>,
        second: LinearLayout,
        third: DashboardController,
        fourth: List<SubjectTag>,
        fifth: LinearLayout,
        sixth: LinearLayout
    ) {
        mode = 1
        this.selectedSubjectId = selectedSubjectId
        this.activity = activity
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val calendar = first as Calendar
                // The picker opens at the first calendar's current hour and minute in 12-hour
                // mode; the picked time is handled by TimePickListener.
                TimePickerDialog(
                    activity as MainActivity,
                    R.style.IntegrationsTimePickerDialog,
                    TimePickListener(
                        calendar,
                        third as TextView,
                        fifth as SimpleDateFormat,
                        selectedSubjectId,
                        second as Calendar,
                        fourth as TextView,
                        sixth as EditText
                    ),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    false
                ).show()
            }
            1 -> {
                val tag = activity as SubjectTag
                val selectedSubTopic = first as Ref.ObjectRef<Any?>
                val subjectChipRow = second as LinearLayout
                val controller = third as DashboardController
                val allSubjects = fourth as List<SubjectTag>
                val subTopicSection = fifth as LinearLayout
                val subTopicChipRow = sixth as LinearLayout
                // Choosing a subject clears any chosen sub-topic. Both chip rows are then
                // re-rendered from the shared refs so they reflect the new selection.
                selectedSubjectId.element = tag.id
                selectedSubTopic.element = null
                DashboardController.renderSubjectChips(
                    subjectChipRow,
                    selectedSubjectId,
                    controller,
                    allSubjects,
                    selectedSubTopic,
                    subTopicSection,
                    subTopicChipRow
                )
                DashboardController.renderSubTopicChips(
                    subTopicSection,
                    subTopicChipRow,
                    selectedSubjectId,
                    selectedSubTopic,
                    controller
                )
            }
            else -> {
                val dialog = first as Dialog
                val button = second as Button
                val mainActivity = activity as MainActivity
                val inputName = third as String
                val inputBio = fourth as String
                val profile = fifth as UserProfile
                val pendingRef = sixth as Ref.ObjectRef<Any?>
                // The dialog closes and the button is disabled and relabelled before the save
                // starts. The same button is handed to SaveProfileCoroutine.
                dialog.dismiss()
                button.setEnabled(false)
                button.setText("Submitting...")
                // saveProfile runs in a coroutine on the main dispatcher. The user id falls back
                // to the device id when FocusTimeline returns null, a null exam selection is sent
                // as an empty string, and the name and bio are wrapped in fresh ObjectRefs.
                CoroutineScope(Dispatchers.Main).launch {
                    SaveProfileCoroutine(
                        mainActivity,
                        FocusTimeline.getUserId(mainActivity) ?: StudyRoomStore.getDeviceId(mainActivity),
                        selectedSubjectId.element as String? ?: "",
                        Ref.ObjectRef<String>().apply { element = inputName },
                        profile,
                        Ref.ObjectRef<String>().apply { element = inputBio },
                        button
                    ).saveProfile()
                }
            }
        }
    }
}
