/*
 * Takes a newly added SubjectTag, reloads the shared tag list from the store, records the new id
 * as selected, then updates the label.
 */
package app.ui2

import android.widget.TextView
import com.dorberix.JAI.SubjectTag
import java.util.ArrayList
import kotlin.jvm.internal.Ref

// Fired with a new subject: reloads the subject list and selects the new subject.
class SubjectSelectCallback(
    private val kind: Int,
    private val label: TextView,
    private val tags: ArrayList<SubjectTag>,
    private val selectedId: Ref.ObjectRef<String>,
    private val screen: DashboardController
) : (Any?) -> Any {
    override fun invoke(addedSubject: Any?): Any {
        val subject = addedSubject as SubjectTag
        // The list is cleared and refilled in place, so every holder of this list instance sees
        // the reload.
        tags.clear()
        tags.addAll(SubjectStore.loadTags(screen.activity))
        selectedId.element = subject.id
        DashboardController.updateSubjectLabel(tags, label, selectedId)
        return Unit
    }
}
