package app.ui2

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Ref

/*
 * The planner's subject picker: a switch attaching a subject, a chip a subject, and under them the
 * chosen subject's sub-topics ([DashboardController.renderSubTopicChips]).
 */

/** A chip a subject in [row], the selected one marked; a tap picks it and clears the sub-topic. */
fun DashboardController.Companion.renderSubjectChips(
    depth: Int, row: LinearLayout, subTopicSection: LinearLayout, subTopicChipRow: LinearLayout, subjects: List<SubjectTag>,
    selectedSubjectId: Ref.ObjectRef<String?>, selectedSubTopic: Ref.ObjectRef<String?>, owner: PlannerFragment
) {
    // Cleared first, so redrawing after a tap does not add a second set of chips.
    row.removeAllViews()
    subjects.forEach { tag ->
        val selected = tag.id == selectedSubjectId.element
        val act = owner.activity
        row.addView(TextView(act).apply {
            text = tag.label
            textSize = 12f
            setTextColor(if (selected) Color.WHITE else act.themeCoordinator.textColor)
            background = act.themeCoordinator.roundedBackground(if (selected) act.themeCoordinator.accentColor else act.tintedColor(act.themeCoordinator.textColor, 24), 14f)
            setPadding(act.dp(10), act.dp(6), act.dp(10), act.dp(6))
            // -2 is WRAP_CONTENT for both width and height.
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = act.dp(6) }
            // The listener gets the refs and both rows, so it can update the selection and redraw
            // the chips and sub-topics.
            setOnClickListener(SubjectSelectListener(selectedSubjectId, tag, selectedSubTopic, row, owner, subjects, depth, subTopicSection, subTopicChipRow))
        })
    }
}

/**
 * The goal editor's subject part: the switch, the subject chips and the sub-topic chips, starting
 * from the goal's [subjectName]. Also gives the name of the subject chosen (null while switched off).
 */
fun DashboardController.subjectPicker(subjectName: String?): Pair<View, () -> String?> {
    val subjects = SubjectStore.loadTags(activity)
    // The switch starts on only when the goal already has a subject name.
    val enabled = Ref.BooleanRef().apply { element = subjectName != null }
    // Matched by name. A name that no tag has leaves nothing selected, and the getter then returns
    // null even while switched on.
    val subjectId = Ref.ObjectRef<String?>().apply { element = subjects.firstOrNull { it.name == subjectName }?.id }
    // The sub-topic always starts empty, even for an existing goal.
    val subTopic = Ref.ObjectRef<String?>()
    val chipRow = LinearLayout(activity)
    val subTopicChipRow = LinearLayout(activity)
    val subTopicSection = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply { text = "Sub-topic"; setTextColor(activity.themeCoordinator.textColor) })
        addView(HorizontalScrollView(activity).apply { addView(subTopicChipRow) })
    }
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(HorizontalScrollView(activity).apply { addView(chipRow) })
        addView(subTopicSection)
        // A new chapter of the chosen subject becomes the sub-topic (MultiActionClickListener 9).
        addView(TextView(activity).apply {
            text = "+ Add chapter"
            setTextColor(activity.themeCoordinator.accentColor)
            setPadding(0, activity.dp(6), 0, activity.dp(6))
            setOnClickListener {
                // Nothing happens until a subject is chosen.
                subjectId.element?.let { id ->
                    showAddChapterDialog(id) { name ->
                        subTopic.element = name
                        // Only the sub-topic row is redrawn. The subject chips keep their state.
                        DashboardController.renderSubTopicChips(0, subTopicSection, subTopicChipRow, subjectId, subTopic, this@subjectPicker)
                    }
                }
            }
        })
        // The chips stay built but hidden while the switch is off.
        visibility = if (enabled.element) View.VISIBLE else View.GONE
    }
    // First draw. Later redraws come from the chip and switch listeners.
    DashboardController.renderSubjectChips(0, chipRow, subTopicSection, subTopicChipRow, subjects, subjectId, subTopic, this)
    DashboardController.renderSubTopicChips(0, subTopicSection, subTopicChipRow, subjectId, subTopic, this)
    val toggle = SwitchCompat(activity).apply {
        text = "Link a subject"
        setTextColor(activity.themeCoordinator.textColor)
        isChecked = enabled.element
        // Switching shows or hides [content] and updates the refs shared with the getter.
        setOnCheckedChangeListener(SubjectToggleListener(enabled, subjectId, this@subjectPicker, content, chipRow, subjects, 0, subTopic, subTopicSection, subTopicChipRow))
    }
    val part = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(toggle)
        addView(content)
    }
    // The getter reads the refs when called, so it reflects the latest choice, not the one at
    // build time.
    return part to { if (enabled.element) subjects.firstOrNull { it.id == subjectId.element }?.name else null }
}

/** The callback of a sub-topic's menu: RenameOrFilterCallback 0 selects the sub-topic picked and redraws the chips. */
typealias SubTopicSelectionCallback = RenameOrFilterCallback

/** A sub-topic's menu: select it, or delete it from the subject's sub-topics. */
fun DashboardController.showSubTopicActions(subTopic: String, onSelected: SubTopicSelectionCallback) {
    // Without a selected subject the menu does not open.
    val subjectId = onSelected.subjectId ?: return
    AlertDialog.Builder(activity).setTitle(subTopic).setItems(arrayOf("Select", "Delete")) { _, which ->
        if (which == 0) onSelected(subTopic) else {
            // After the topic is removed, the callback redraws with the current selection, or with
            // the deleted name if none.
            SubjectStore.removeTopic(activity, subjectId, subTopic)
            // The selection stays unless it is gone (DashboardController.refreshAfterRename clears it then).
            onSelected(onSelected.selected ?: subTopic)
        }
    }.show()
}
