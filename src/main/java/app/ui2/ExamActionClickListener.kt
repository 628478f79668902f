package app.ui2

import android.app.Dialog
import android.view.View
import exams.ExamPanel

/** The exam detail's Edit button: closes the detail and opens the exam in the editor. */
class ExamActionClickListener(val dialog: Dialog, val panel: ExamPanel, val exam: ExamCountdown, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // The detail closes first so it does not stay stacked under the editor.
        dialog.dismiss()
        panel.showEditor(exam)
    }
}
