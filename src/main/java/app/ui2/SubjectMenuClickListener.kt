/*
 * Click handler for a subject's menu entries. Every kind first dismisses the dialog. Kinds 0 and 3
 * then show the subject's topics, 0 with a FocusPanelCallback and 3 with none. Kinds 1 and 4 open
 * the details editor with a SubjectSavedAction. Kind 2 and any other value ask the presenter to
 * confirm deletion.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import com.dorberix.JAI.SubjectTag

class SubjectMenuClickListener(
    val dialog: Dialog,
    val presenter: ActivityHolder,
    val subject: SubjectTag,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
             // Dismissing first closes the menu before the presenter opens any follow-up screen.
             dialog.dismiss()
             presenter.showSubjectTopics(subject, FocusPanelCallback(presenter, 0))
            }

            1 -> {
             dialog.dismiss()
             // Kinds 1 and 4 make the same confirm call and differ only in the SubjectSavedAction
             // variant.
             val action = SubjectSavedAction(presenter, 0)
             presenter.editSubjectDetails(subject, action)
            }


            2 -> {
             dialog.dismiss()
             presenter.confirmDeleteSubject(subject)
            }

            3 -> {
             dialog.dismiss()
             presenter.showSubjectTopics(subject, null)
            }

            4 -> {
             dialog.dismiss()
             val action = SubjectSavedAction(presenter, 1)
             presenter.editSubjectDetails(subject, action)
            }

            else -> {
            dialog.dismiss()
            presenter.confirmDeleteSubject(subject)
            }
        }
    }
}
