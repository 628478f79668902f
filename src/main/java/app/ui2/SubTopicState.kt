package app.ui2

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * One row of a checklist of named items (a sub-topic, or a goal of yesterday's list): its id, name
 * and minutes; [expanded] is its state as first drawn, [expandedCopy] kept equal to it.
 */
data class SubTopicState(val id: String, val name: String, val minutes: Int, var expanded: Boolean, var expandedCopy: Boolean, val extra: Any?)

/** Removes a sub-topic from the selected subject, clears it if it was chosen, and redraws the chips. */
class SubTopicCallback(
    val depth: Int,
    val section: LinearLayout,
    val row: LinearLayout,
    val selectedSubTopic: Ref.ObjectRef<String?>,
    val selectedSubjectId: Ref.ObjectRef<String?>,
    val owner: PlannerFragment
) : (String) -> Unit {
    override fun invoke(subTopic: String) {
        selectedSubjectId.element?.let { SubjectStore.removeTopic(owner.activity, it, subTopic) }
        if (selectedSubTopic.element == subTopic) selectedSubTopic.element = null
        PlannerFragment.renderSubTopicChips(depth, section, row, selectedSubjectId, selectedSubTopic, owner)
    }
}
