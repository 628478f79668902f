/*
 * Click listener for sub-topic chips, where the constructor used fixes the mode, since both take
 * the same parameter types in a different order. The selection state lives in Ref.ObjectRef boxes
 * handed in by the caller, so a write to element is seen by anyone else holding the same box. A
 * plain click stores the chip name and re-renders the chip row, while the other mode opens the
 * sub-topic actions with a callback.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class StatsSubTopicChipListener : View.OnClickListener {

    private val mode: Int

    /**
     * Putting the host argument first selects mode 1, the actions branch.
     */
    constructor(
        host: PlannerFragment,
        subTopicName: String,
        selectedSubTopic: Ref.ObjectRef<Any?>,
        selectedSubjectId: Ref.ObjectRef<Any?>,
        subTopicSection: LinearLayout,
        subTopicChipRow: LinearLayout,
    ) {
        mode = 1
        this.host = host
        this.subTopicName = subTopicName
        this.selectedSubTopic = selectedSubTopic
        this.selectedSubjectId = selectedSubjectId
        this.subTopicSection = subTopicSection
        this.subTopicChipRow = subTopicChipRow
    }

    /**
     * Putting selectedSubTopic first selects mode 0, the select-and-redraw branch.
     */
    constructor(
        selectedSubTopic: Ref.ObjectRef<Any?>,
        subTopicName: String,
        selectedSubjectId: Ref.ObjectRef<Any?>,
        subTopicSection: LinearLayout,
        subTopicChipRow: LinearLayout,
        host: PlannerFragment,
    ) {
        mode = 0
        this.selectedSubTopic = selectedSubTopic
        this.subTopicName = subTopicName
        this.selectedSubjectId = selectedSubjectId
        this.subTopicSection = subTopicSection
        this.subTopicChipRow = subTopicChipRow
        this.host = host
    }

    private val host: PlannerFragment
    private val selectedSubTopic: Ref.ObjectRef<Any?>
    private val subTopicName: String
    private val selectedSubjectId: Ref.ObjectRef<Any?>
    private val subTopicSection: LinearLayout
    private val subTopicChipRow: LinearLayout
    override fun onClick(view: View) = when (this.mode) {
        0 -> {
            // The name is stored before re-rendering so that renderSubTopicChips reads the new
            // selection from the shared box.
            this.selectedSubTopic.element = this.subTopicName
            PlannerFragment.renderSubTopicChips(
                this.subTopicSection,
                this.subTopicChipRow,
                this.selectedSubjectId,
                this.selectedSubTopic,
                this.host
            )
        }

        else -> {
            this.host.showSubTopicActions(
                this.subTopicName,
                SubTopicSelectionCallback(
                    this.subTopicSection,
                    this.subTopicChipRow,
                    this.selectedSubTopic,
                    this.selectedSubjectId,
                    this.host
                )
            )
        }
    }
}
