/*
 * A single function object that either applies a rename or selects a detail day, fixed by the
 * constructor that built it. Both constructors fill the same untyped fields, which invoke casts
 * back according to kind. Each branch hands off to a DashboardController static and returns Unit.
 */
package app.ui2

import android.widget.LinearLayout
import com.dorberix.JAI.StatsSnapshot
import java.io.Serializable
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class RenameOrFilterCallback : (Any?) -> Any {
    private val kind: Int
    private val parent: LinearLayout
    /**
     * For kind 0 this is the name reference that each rename overwrites. For kind 1 it is the date
     * format passed on to day selection.
     */
    private val valueHolder: Serializable
    private val selection: Any
    private val detail: Any
    private val screen: DashboardController

    // Rename: stores the new name and refreshes the affected views.
    constructor(nameField: LinearLayout, listContainer: LinearLayout, nameRef: Ref.ObjectRef<Any?>, selectedRef: Ref.ObjectRef<Any?>, screen: DashboardController) {
        this.kind = 0; this.parent = nameField; this.valueHolder = nameRef; this.selection = selectedRef; this.detail = listContainer; this.screen = screen
    }
    // Day selection: shows the snapshot details for the picked index.
    constructor(daysContainer: LinearLayout, dateFormat: SimpleDateFormat, snapshot: StatsSnapshot, label: String, screen: DashboardController) {
        this.kind = 1; this.parent = daysContainer; this.valueHolder = dateFormat; this.selection = snapshot; this.detail = label; this.screen = screen
    }

    /** Kind 0: the subject of the chips and the sub-topic selected, which a sub-topic's menu reads. */
    val subjectId: String? get() = (selection as Ref.ObjectRef<*>).element as String?
    val selected: Any? get() = (valueHolder as Ref.ObjectRef<*>).element

    override fun invoke(raw: Any?): Any {
        when (kind) {
            0 -> {
                val newName = raw as String
                val nameRef = valueHolder as Ref.ObjectRef<String>
                // The name reference is updated before the refresh that receives it, so the
                // refresh gets the new name.
                nameRef.element = newName
                DashboardController.refreshAfterRename(parent, detail as LinearLayout, selection as Ref.ObjectRef<String>, nameRef, screen)
                return Unit
            }
            else -> {
                // Any Number is accepted and truncated to Int, so 2.7 selects index 2. A
                // non-numeric argument fails the cast.
                val index = (raw as Number).toInt()
                DashboardController.selectDetailDay(parent, valueHolder as SimpleDateFormat, selection as StatsSnapshot, detail as String, screen, index)
                return Unit
            }
        }
    }
}
