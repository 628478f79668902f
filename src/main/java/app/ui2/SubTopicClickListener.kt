/*
 * Click handler for the planner's sub-topic UI, with behaviour fixed by which public constructor
 * built it. The first form clears the selected sub-topic and redraws the chip row. The second
 * toggles one SubTopicState's expanded flag and redraws the sub-topic list. Both forms store their
 * arguments in the same generic fields, and onClick casts them back according to kind. Those casts
 * hold only for objects built through the matching constructor.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import java.io.Serializable
import kotlin.jvm.internal.Ref

class SubTopicClickListener private constructor(
    val kind: Int,
    val index: Int,
    val section: LinearLayout,
    val state: Any,
    val items: Serializable,
    val extra: Any,
    val fragment: PlannerFragment
) : View.OnClickListener {
    constructor(
        index: Int,
        subTopicSection: LinearLayout,
        subTopicChipRow: LinearLayout,
        selectedSubTopic: Ref.ObjectRef<String?>,
        selectedSubjectId: Ref.ObjectRef<String?>,
        fragment: PlannerFragment
    ) : this(0, index, subTopicSection, selectedSubTopic, selectedSubjectId, subTopicChipRow, fragment)

    constructor(
        state: SubTopicState,
        section: LinearLayout,
        rows: ArrayList<SubTopicState>,
        fragment: PlannerFragment,
        labels: HashMap<String, Boolean>,
        index: Int
    ) : this(1, index, section, state, rows, labels, fragment)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val selectedSubTopic = state as Ref.ObjectRef<String?>
                val selectedSubjectId = items as Ref.ObjectRef<String?>
                val subTopicChipRow = extra as LinearLayout
                // Setting the selection to null before rendering makes the chips redraw with no
                // sub-topic selected.
                selectedSubTopic.element = null
                PlannerFragment.renderSubTopicChips(index, section, subTopicChipRow, selectedSubjectId, selectedSubTopic, fragment)
            }
            else -> {
                val subTopicState = state as SubTopicState
                val rows = items as ArrayList<SubTopicState>
                val labels = extra as HashMap<String, Boolean>
                subTopicState.expanded = !subTopicState.expanded
                // This keeps expandedCopy equal to expanded after each toggle, so both read the
                // same before the list is redrawn.
                subTopicState.expandedCopy = subTopicState.expanded
                PlannerFragment.renderSubTopicStates(index, section, rows, labels, fragment)
            }
        }
    }
}
