/*
 * One click handler for the planner fragment's sub-topic chips, whose mode is fixed by the
 * constructor that built it. Each constructor fills the same eight fields, some typed Any or
 * Serializable so that one field can hold a different object in each mode, and onClick casts them
 * back by mode. Modes 0 and 1 work on shared Ref boxes for the chosen subject and sub-topic and
 * hand off to PlannerFragment. Mode 2 reads a dialog's text field, appends a SubTopicState to a
 * list and redraws that list.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

/**
 * Click listener shared by three chip actions, selected by [mode]:
 * 0 selects a sub-topic, 1 hands a sub-topic to the fragment with a callback,
 * any other value adds a custom sub-topic typed into a dialog.
 */
class GoalSubTopicChipListener : View.OnClickListener {
    /**
     * Holds the sub-topic Ref box in modes 0 and 1, and the EditText in mode 2.
     */
    val refOrInput: Any
    /**
     * Holds the subject-id Ref box in modes 0 and 1, and the SubTopicState list in mode 2; both
     * fit the Serializable type.
     */
    val refOrList: Serializable
    /**
     * Holds the sub-topic String in modes 0 and 1, and the Dialog in mode 2.
     */
    val subTopicOrDialog: Any
    val container: LinearLayout
    val owner: PlannerFragment
    /**
     * Holds the chip row LinearLayout in modes 0 and 1, and the name-to-flag HashMap in mode 2.
     */
    val rowOrMap: Any
    val depth: Int
    /**
     * Set only in the constructors, to 0, 1 or 2. The casts in onClick hold only for the field
     * layout the matching constructor stored, so any new constructor must set mode and fill the
     * fields in the same way.
     */
    val mode: Int

    constructor(
        selectedSubTopic: Ref.ObjectRef<String?>,
        subTopic: String,
        selectedSubjectId: Ref.ObjectRef<String?>,
        subTopicSection: LinearLayout,
        subTopicChipRow: LinearLayout,
        owner: PlannerFragment,
        depth: Int
    ) {
        this.mode = 0
        this.refOrInput = selectedSubTopic
        this.subTopicOrDialog = subTopic
        this.refOrList = selectedSubjectId
        this.container = subTopicSection
        this.rowOrMap = subTopicChipRow
        this.owner = owner
        this.depth = depth
    }

    /**
     * Takes the same values as the mode 0 constructor, but with the owner first, which gives it a
     * signature distinct from that one.
     */
    constructor(
        owner: PlannerFragment,
        subTopic: String,
        selectedSubTopic: Ref.ObjectRef<String?>,
        selectedSubjectId: Ref.ObjectRef<String?>,
        subTopicSection: LinearLayout,
        subTopicChipRow: LinearLayout,
        depth: Int
    ) {
        this.mode = 1
        this.owner = owner
        this.subTopicOrDialog = subTopic
        this.refOrInput = selectedSubTopic
        this.refOrList = selectedSubjectId
        this.container = subTopicSection
        this.rowOrMap = subTopicChipRow
        this.depth = depth
    }

    constructor(
        input: EditText,
        items: ArrayList<SubTopicState>,
        dialog: Dialog,
        container: LinearLayout,
        owner: PlannerFragment,
        states: HashMap<String, Boolean>,
        depth: Int
    ) {
        this.mode = 2
        this.refOrInput = input
        this.refOrList = items
        this.subTopicOrDialog = dialog
        this.container = container
        this.owner = owner
        this.rowOrMap = states
        this.depth = depth
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View?) {
        when (this.mode) {
            0 -> {
                val selectedSubTopic = this.refOrInput as Ref.ObjectRef<String?>
                val subTopic = this.subTopicOrDialog as String
                val selectedSubjectId = this.refOrList as Ref.ObjectRef<String?>
                val subTopicChipRow = this.rowOrMap as LinearLayout
                // The selection is stored before the redraw, so the chip row is rebuilt around the
                // newly chosen sub-topic.
                selectedSubTopic.element = subTopic
                PlannerFragment.renderSubTopicChips(
                    this.depth,
                    this.container,
                    subTopicChipRow,
                    selectedSubjectId,
                    selectedSubTopic,
                    this.owner
                )
            }
            1 -> {
                val plannerFragment = this.owner
                val subTopic = this.subTopicOrDialog as String
                val selectedSubTopic = this.refOrInput as Ref.ObjectRef<String?>
                val selectedSubjectId = this.refOrList as Ref.ObjectRef<String?>
                val subTopicChipRow = this.rowOrMap as LinearLayout
                val subTopicSection = this.container
                // Does not select directly; it passes the sub-topic to the fragment together with
                // a SubTopicCallback that carries the same depth, views and boxes.
                plannerFragment.handleSubTopic(
                    subTopic,
                    SubTopicCallback(
                        this.depth,
                        subTopicSection,
                        subTopicChipRow,
                        selectedSubTopic,
                        selectedSubjectId,
                        plannerFragment
                    )
                )
            }
            else -> {
                val input = this.refOrInput as EditText
                val items = this.refOrList as ArrayList<SubTopicState>
                val dialog = this.subTopicOrDialog as Dialog
                val states = this.rowOrMap as HashMap<String, Boolean>
                // The text is trimmed, so blank or whitespace-only input adds nothing, but the
                // dialog is still dismissed below.
                val text = input.text.toString().trim()
                if (text.length > 0) {
                    // The id is custom_ followed by the current time in milliseconds; 30, the two
                    // true flags and null are the starting values this entry is given.
                    items.add(
                        SubTopicState(
                            "custom_${System.currentTimeMillis()}",
                            text,
                            30,
                            true,
                            true,
                            null
                        )
                    )
                    // items is the same list object the constructor received, so the new entry is
                    // already visible to the caller before this redraw.
                    PlannerFragment.renderSubTopicStates(this.depth, this.container, items, states, this.owner)
                }
                // Runs in both cases, so the dialog closes whether or not an entry was added.
                dialog.dismiss()
            }
        }
    }
}
