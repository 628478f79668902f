package callbacks

import app.ui2.DashboardController
import app.ui2.Screen
import app.ui2.SubjectStore
import com.dorberix.JAI.SubjectTag

/** What a subject's action sheet does when its action is taken; mode 2: focus on that subject now. */
class SubjectSheetCallback(private val controller: DashboardController, private val mode: Int) : (SubjectTag, Boolean) -> Unit {
    val actionLabel: String get() = "Focus on this subject"

    override fun invoke(subject: SubjectTag, actionTaken: Boolean) {
        if (!actionTaken) return
        SubjectStore.selectSubject(controller.activity, subject.id)
        controller.activity.navigateToPanel(Screen.FOCUS)
    }
}
