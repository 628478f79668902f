/*
 * Checked-change listener for a subject section: it stores the switch state in subjectEnabledRef
 * and shows or hides the subject content to match. When enabled with no concrete subject chosen,
 * it picks the current subject and redraws the subject and sub-topic chips, which read the shared
 * Ref holders it has just updated.
 */
package app.ui2

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Ref

class SubjectToggleListener(
    private val subjectEnabledRef: Ref.BooleanRef,
    private val selectedSubjectIdRef: Ref.ObjectRef<String?>,
    private val owner: PlannerFragment,
    private val subjectContentContainer: LinearLayout,
    private val subjectChipRow: LinearLayout,
    private val allSubjects: List<SubjectTag>,
    private val subjectIndex: Int,
    private val selectedSubTopicRef: Ref.ObjectRef<String?>,
    private val subTopicSection: LinearLayout,
    private val subTopicChipRow: LinearLayout
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        subjectEnabledRef.element = isChecked
        if (isChecked) {
            val currentSelected = selectedSubjectIdRef.element
            // Null or the "all" value is replaced by the current subject's id; an already chosen
            // subject is kept and no chips are redrawn.
            if (currentSelected == null || currentSelected == "all") {
                selectedSubjectIdRef.element = SubjectResolver.currentSubject(owner.activity).id
                PlannerFragment.renderSubjectChips(
                    subjectIndex,
                    subjectChipRow,
                    subTopicSection,
                    subTopicChipRow,
                    allSubjects,
                    selectedSubjectIdRef,
                    selectedSubTopicRef,
                    owner
                )
                PlannerFragment.renderSubTopicChips(
                    subjectIndex,
                    subTopicSection,
                    subTopicChipRow,
                    selectedSubjectIdRef,
                    selectedSubTopicRef,
                    owner
                )
            }
        }
        // Visibility is set on every call, whether the switch turns on or off.
        subjectContentContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
    }
}
