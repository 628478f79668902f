/*
 * Reacts to the subject toggle in the planner form by writing the checked state into a shared Ref
 * and showing or hiding the subject area to match. The Refs are shared with the chip renderers, so
 * a subject chosen here is the one they draw as selected.
 */
package app.ui2

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class SubjectCheckListener(private val subjectEnabled: Ref.BooleanRef, private val selectedSubjectId: Ref.ObjectRef<Any?>, private val panel: PlannerFragment, private val subjectContentContainer: LinearLayout, private val subjectChipRow: LinearLayout, private val allSubjects: List<*>, private val selectedSubTopic: Ref.ObjectRef<Any?>, private val subTopicSection: LinearLayout, private val subTopicChipRow: LinearLayout) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        subjectEnabled.element = checked
        // When switched on with no real subject chosen (null or "all"), picks the resolved default
        // subject and redraws both chip rows to show it. Switching off keeps the previous choice.
        if (checked && (selectedSubjectId.element == null || selectedSubjectId.element == "all")) {
            selectedSubjectId.element = SubjectResolver.resolve(panel.mainActivity).id
            PlannerFragment.renderSubjectChips(subjectChipRow, selectedSubjectId, panel, allSubjects, selectedSubTopic, subTopicSection, subTopicChipRow)
            PlannerFragment.renderSubTopicChips(subTopicSection, subTopicChipRow, selectedSubjectId, selectedSubTopic, panel)
        }
        subjectContentContainer.setVisibility(if (checked) View.VISIBLE else View.GONE)
    }
}
