package app.ui2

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
 * chosen subject's sub-topics. The chip renderers take the selected chips' colour first ([accent]);
 * the forms without it use the theme's accent.
 */

private fun chip(owner: PlannerFragment, label: String, selected: Boolean, accent: Int) = TextView(owner.activity).apply {
    val act = owner.activity
    text = label
    textSize = 12f
    setTextColor(if (selected) Color.WHITE else act.themeCoordinator.textColor)
    background = act.themeCoordinator.roundedBackground(if (selected) accent else act.tintedColor(act.themeCoordinator.textColor, 24), 14f)
    setPadding(act.dp(10), act.dp(6), act.dp(10), act.dp(6))
    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = act.dp(6) }
}

/** A chip a subject in [row], the selected one in [accent]; a tap picks it and clears the sub-topic. */
@Suppress("UNCHECKED_CAST")
fun DashboardController.Companion.renderSubjectChips(
    accent: Int, row: LinearLayout, subTopicSection: LinearLayout, subTopicChipRow: LinearLayout, subjects: List<*>,
    selectedSubjectId: Ref.ObjectRef<*>, selectedSubTopic: Ref.ObjectRef<*>, owner: PlannerFragment
) {
    row.removeAllViews()
    subjects.filterIsInstance<SubjectTag>().forEach { tag ->
        row.addView(chip(owner, "${tag.iconEmoji} ${tag.name}", tag.id == selectedSubjectId.element, accent).apply {
            setOnClickListener(SubjectSelectListener(selectedSubjectId as Ref.ObjectRef<String?>, tag, selectedSubTopic as Ref.ObjectRef<String?>, row, owner,
                subjects as List<SubjectTag>, accent, subTopicSection, subTopicChipRow))
        })
    }
}

fun DashboardController.Companion.renderSubjectChips(
    row: LinearLayout, selectedSubjectId: Ref.ObjectRef<*>, owner: PlannerFragment, subjects: List<*>, selectedSubTopic: Ref.ObjectRef<*>,
    subTopicSection: LinearLayout, subTopicChipRow: LinearLayout
) = renderSubjectChips(owner.activity.themeCoordinator.accentColor, row, subTopicSection, subTopicChipRow, subjects, selectedSubjectId, selectedSubTopic, owner)

/**
 * The selected subject's sub-topics in [chipRow], "All topics" first; a tap selects one. [section]
 * hides while the subject has none.
 */
@Suppress("UNCHECKED_CAST")
fun DashboardController.Companion.renderSubTopicChips(
    accent: Int, section: LinearLayout, chipRow: LinearLayout, selectedSubjectId: Ref.ObjectRef<*>, selectedSubTopic: Ref.ObjectRef<*>, owner: PlannerFragment
) {
    chipRow.removeAllViews()
    val topics = (selectedSubjectId.element as? String)?.let { SubjectStore.topics(owner.activity, it) } ?: emptyList()
    section.visibility = if (topics.isEmpty()) View.GONE else View.VISIBLE
    if (topics.isEmpty()) return
    val topicRef = selectedSubTopic as Ref.ObjectRef<String?>
    (listOf(null) + topics).forEach { topic ->
        chipRow.addView(chip(owner, topic ?: "All topics", topic == topicRef.element, accent).apply {
            setOnClickListener {
                topicRef.element = topic
                renderSubTopicChips(accent, section, chipRow, selectedSubjectId, selectedSubTopic, owner)
            }
        })
    }
}

/**
 * The goal editor's subject part: the switch, the subject chips and the sub-topic chips, starting
 * from the goal's [subjectName]. Also gives the name of the subject chosen (null while switched off).
 */
fun DashboardController.subjectPicker(subjectName: String?): Pair<View, () -> String?> {
    val subjects = SubjectStore.loadTags(activity)
    val accent = activity.themeCoordinator.accentColor
    val enabled = Ref.BooleanRef().apply { element = subjectName != null }
    val subjectId = Ref.ObjectRef<String?>().apply { element = subjects.firstOrNull { it.name == subjectName }?.id }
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
        visibility = if (enabled.element) View.VISIBLE else View.GONE
    }
    DashboardController.renderSubjectChips(accent, chipRow, subTopicSection, subTopicChipRow, subjects, subjectId, subTopic, this)
    DashboardController.renderSubTopicChips(accent, subTopicSection, subTopicChipRow, subjectId, subTopic, this)
    val toggle = SwitchCompat(activity).apply {
        text = "Link a subject"
        setTextColor(activity.themeCoordinator.textColor)
        isChecked = enabled.element
        setOnCheckedChangeListener(SubjectToggleListener(enabled, subjectId, this@subjectPicker, content, chipRow, subjects, accent, subTopic, subTopicSection, subTopicChipRow))
    }
    val part = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(toggle)
        addView(content)
    }
    return part to { if (enabled.element) subjects.firstOrNull { it.id == subjectId.element }?.name else null }
}
