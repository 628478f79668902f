/*
 * Records a tapped subject chip in the shared selection boxes and redraws both of the planner
 * fragment's chip rows.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Ref

class SubjectSelectListener(
    val selectedSubjectId: Ref.ObjectRef<String?>,
    val subject: SubjectTag,
    val selectedSubTopic: Ref.ObjectRef<String?>,
    val subjectChipRow: LinearLayout,
    val owner: PlannerFragment,
    val allSubjects: List<SubjectTag>,
    val depth: Int,
    val subTopicSection: LinearLayout,
    val subTopicChipRow: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The sub-topic is reset because a new subject is now chosen. The subject row is then
        // redrawn first, followed by the sub-topic row, which is built from the updated boxes.
        selectedSubjectId.element = subject.id
        selectedSubTopic.element = null
        
        PlannerFragment.renderSubjectChips(
            depth,
            subjectChipRow,
            subTopicSection,
            subTopicChipRow,
            allSubjects,
            selectedSubjectId,
            selectedSubTopic,
            owner
        )
        
        PlannerFragment.renderSubTopicChips(
            depth, 
            subTopicSection, 
            subTopicChipRow, 
            selectedSubjectId, 
            selectedSubTopic, 
            owner
        )
    }
}
